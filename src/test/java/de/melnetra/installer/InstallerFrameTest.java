package de.melnetra.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window, as InstallerFrame.open() builds it, driven through its own controls. */
final class InstallerFrameTest {

    @TempDir Path tmp;
    private Frame frame;

    @BeforeAll static void standIn() {
        StandIn.start();
    }

    @AfterEach void close() throws Exception {
        if (frame != null) SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test void windowShowsItsPagesAndSwitchesBetweenThem() throws Exception {
        open();
        assertTrue(onEdt(() -> label("Install MelneTra").isShowing()));
        assertFalse(onEdt(() -> label("About").isShowing()));
        // The sidebar entries react to a press, the third one is About.
        onEdt(() -> {
            Component about = all(frame, Component.class).stream()
                .filter(c -> c.getClass().getSimpleName().equals("NavItem")).toList().get(2);
            about.dispatchEvent(new MouseEvent(about, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        assertTrue(onEdt(() -> label("About").isShowing() && label(Versions.FABRIC_API).isShowing()));
        assertFalse(onEdt(() -> label("Install MelneTra").isShowing()));
        // The third page is there too; label() fails when a title is missing.
        onEdt(() -> label("Uninstall"));
    }

    @Test void windowInstallsAndUninstalls() throws Exception {
        Path mc = StandIn.launcher(tmp);
        open();
        onEdt(() -> {
            List<JTextField> fields = all(frame, JTextField.class);
            fields.get(0).setText(mc.toString());
            fields.get(2).setText("Window Profile");
            button("8 GB").doClick();
            button("Install").doClick();
            // A busy event thread while the run ends must still leave the result as the last word.
            Thread.sleep(2000);
            return null;
        });
        await(() -> labelContaining("is installed") != null);
        assertEquals("Update", onEdt(() -> button("Update").getText()));
        assertEquals("Window Profile", MainTest.profiles(mc).getAsJsonObject(Installer.PROFILE_KEY).get("name").getAsString());

        onEdt(() -> {
            assertTrue(button("Remove MelneTra").isEnabled());
            button("Remove MelneTra").doClick();
            return null;
        });
        await(() -> labelContaining("MelneTra was removed") != null);
        assertFalse(MainTest.profiles(mc).has(Installer.PROFILE_KEY));
        assertFalse(onEdt(() -> button("Remove MelneTra").isEnabled()));
    }

    /** Opens the window and waits until it shows. */
    private void open() throws Exception {
        List<Frame> before = Arrays.asList(Frame.getFrames());
        InstallerFrame.open();
        AtomicReference<Frame> shown = new AtomicReference<>();
        await(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof InstallerFrame && f.isShowing() && !before.contains(f)) shown.set(f);
            }
            return shown.get() != null;
        });
        frame = shown.get();
    }

    private JLabel label(String text) {
        return all(frame, JLabel.class).stream().filter(l -> text.equals(l.getText())).findFirst().orElseThrow();
    }

    private JLabel labelContaining(String text) {
        return all(frame, JLabel.class).stream()
            .filter(l -> l.getText() != null && l.getText().contains(text)).findFirst().orElse(null);
    }

    private AbstractButton button(String text) {
        return all(frame, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    private static <T> List<T> all(Component root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof Container c) {
            for (Component child : c.getComponents()) out.addAll(all(child, type));
        }
        return out;
    }

    private static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (onEdt(condition)) return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
