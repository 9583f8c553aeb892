/*
 * Builds the installer window and drives installing and removing the profile from it. An
 * undecorated frame paints its own rounded background and holds a sidebar whose three entries
 * switch a CardLayout among the install, uninstall and about pages. The Install and Remove buttons
 * read the fields on the EDT, set the shared busy flag through setBusy, and hand the work to a
 * SwingWorker subclass that calls Installer. Progress messages return through invokeLater, and the
 * final result returns in done(), which clears busy. Edits to the Minecraft folder update the game
 * folder default and refreshInstalled, which sets the sidebar badge, the Install/Update label and
 * whether Remove is enabled. open() configures the look and feel and must run before the frame is
 * built.
 */
package de.melnetra.installer;

import com.formdev.flatlaf.FlatDarkLaf;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The installer window: an undecorated frame with a sidebar, install and
 * uninstall pages, and an About page.
 */
public final class InstallerFrame extends JFrame {

    /** Width of the sidebar column. */
    private static final int SIDEBAR_W = 196;
    /**
     * selectedMemory parses the number before the first space, so each label must start with an
     * integer and a space; "6 GB" gives 6. installPage selects index 2 here ("4 GB") by default.
     */
    private static final String[] MEMORY = {"2 GB", "3 GB", "4 GB", "6 GB", "8 GB"};

    /** All file work and the network call run off the EDT, results stream back. */
    private void runInstall() {
        // The busy check blocks a second run while a worker is active. When the launcher warning
        // is declined, nothing has changed yet, so the method can return without cleanup.
        if (busy || !confirmLauncherClosed()) return;
        String mc = mcDir.getText().trim();
        String game = gameDir.getText().trim();
        String profileName = name.getText().trim().isEmpty() ? "MelneTra" : name.getText().trim();
        int memory = selectedMemory();

        // setBusy comes before the label change because it calls refreshInstalled. That method
        // only rewrites the button text while not busy, so "Installing..." stays until done()
        // clears the flag.
        setBusy(true);
        install.setText("Installing...");
        // Field values are read and trimmed here on the EDT before the worker starts, so the
        // background lambda never touches Swing components. They become paths in the worker, so an
        // invalid path ends as a failed run with its message. An empty profile name falls back to
        // "MelneTra", and the success message repeats the same name.
        Task task = new Task(
                () -> Installer.install(new Installer.Options(Path.of(mc), Path.of(game), profileName, memory),
                        (message, p) -> report(status, message, p)),
                result -> {
                    // Runs on the EDT from Task.done after setBusy(false), so the button label has
                    // already gone back to Install or Update. The result is whatever
                    // Installer.install returned, joined into the text by string conversion.
                    progress.set(1.0, Ui.SUCCESS);
                    status.set(Ui.Icon.CHECK,
                            "MelneTra " + result + " is installed. Open the Minecraft Launcher,"
                                    + " pick \"" + profileName + "\" and press Play.",
                            Ui.SUCCESS);
                },
                error -> {
                    // The bar returns to zero in the accent colour. The error text is the
                    // unwrapped exception message chosen in Task.done.
                    progress.set(0, Ui.ACCENT);
                    status.set(Ui.Icon.WARNING, error, Ui.ERROR);
                });
        task.execute();
    }

    /**
     * Only the Minecraft folder is read here. Uninstall reports carry no progress bar, and report
     * updates the status text alone.
     */
    private void runUninstall() {
        if (busy || !confirmLauncherClosed()) return;
        String mc = mcDir.getText().trim();
        // Besides the fields, setBusy disables the Remove button through refreshInstalled, because
        // that button is enabled only when not busy.
        setBusy(true);
        // The result is treated as a List. An empty list picks the "No MelneTra profile was
        // found." text, and any other list picks the removal message.
        Task task = new Task(
                () -> Installer.uninstall(Path.of(mc), true, (message, p) -> report(uninstallStatus, message, p)),
                removed -> uninstallStatus.set(Ui.Icon.CHECK,
                        ((List<?>) removed).isEmpty() ? "No MelneTra profile was found."
                                : "MelneTra was removed from the Minecraft Launcher.",
                        Ui.SUCCESS),
                error -> uninstallStatus.set(Ui.Icon.WARNING, error, Ui.ERROR));
        task.execute();
    }

    /** Streams a progress message from a worker thread onto the EDT. */
    private void report(StatusLine line, String message, double p) {
        // Called from the worker thread, so every component update is posted to the EDT. Only the
        // install page has a progress bar; uninstall reports update the text alone. SwingWorker may
        // run done() ahead of reports still queued, so a report arriving after the task ended is
        // dropped and cannot overwrite the result.
        SwingUtilities.invokeLater(() -> {
            if (!busy) return;
            line.set(null, message, Ui.TEXT_SECONDARY);
            if (line == status) progress.set(p, Ui.ACCENT);
        });
    }

    /** Warns before touching the launcher's profile files while it is open. */
    private boolean confirmLauncherClosed() {
        // When MinecraftDirs reports no running launcher, the run goes ahead without a dialog.
        if (!MinecraftDirs.launcherRunning()) return true;
        int answer = JOptionPane.showConfirmDialog(this,
                "The Minecraft Launcher is running.\nClose it first, otherwise it may overwrite the new profile.\n\nContinue anyway?",
                "Minecraft Launcher is open",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Only an explicit Yes continues. No, or closing the dialog, returns false and the caller
        // stops.
        return answer == JOptionPane.YES_OPTION;
    }

    /**
     * All calls come from the EDT: the run methods and Task.done. The Remove button is missing
     * from this list and is handled by refreshInstalled, which also uses the new busy value.
     */
    private void setBusy(boolean value) {
        busy = value;
        install.setEnabled(!value);
        mcDir.setEnabled(!value);
        gameDir.setEnabled(!value);
        name.setEnabled(!value);
        memoryChips.forEach(c -> c.setEnabled(!value));
        browseButtons.forEach(b -> b.setEnabled(!value));
        refreshInstalled();
    }

    /**
     * The first selected chip wins. "8 GB" splits on the space to "8" and returns 8. With no chip
     * selected the result is 4, the same as the preselected chip.
     */
    private int selectedMemory() {
        for (Ui.Chip chip : memoryChips) {
            if (chip.isSelected()) return Integer.parseInt(chip.getText().split(" ")[0]);
        }
        return 4;
    }

    // ---------------------------------------------------------------- chrome

    /** Sets up the look and feel and shows the window. */
    public static void open() {
        // Theme the stock popups to match before anything shows one.
        UIManager.put("@accentColor", "#8B5CF6");
        UIManager.put("Component.arc", 18);
        UIManager.put("TextComponent.arc", 18);
        UIManager.put("Button.arc", 18);
        UIManager.put("Panel.background", Ui.PANEL);
        UIManager.put("OptionPane.background", Ui.PANEL);
        // Sets the default font before FlatDarkLaf.setup installs the dark theme. After that,
        // every standard component and dialog is themed.
        UIManager.put("defaultFont", Ui.font(Font.PLAIN, 13f));
        FlatDarkLaf.setup();
        // The frame is built inside invokeLater because its constructor creates and lays out Swing
        // components, which must happen on the EDT.
        SwingUtilities.invokeLater(() -> new InstallerFrame().setVisible(true));
    }

    private final JTextField mcDir = Ui.field(new JTextField());
    private final JTextField gameDir = Ui.field(new JTextField());
    /**
     * Starts with the default profile name. runInstall also falls back to the same name when the
     * field is blank.
     */
    private final JTextField name = Ui.field(new JTextField("MelneTra"));
    /**
     * Filled by installPage in MEMORY order, read by selectedMemory, and enabled or disabled as a
     * group by setBusy.
     */
    private final List<Ui.Chip> memoryChips = new ArrayList<>();
    private final Ui.Progress progress = new Ui.Progress();
    private final StatusLine status = new StatusLine();
    private final Ui.Button install = new Ui.Button("Install", Ui.Style.PRIMARY);
    /**
     * Each call to withBrowse adds its button here, so setBusy can lock both Browse buttons during
     * a run.
     */
    private final List<Ui.Button> browseButtons = new ArrayList<>();
    /**
     * Becomes true once the user types in the game folder or picks it with Browse. After that,
     * Minecraft folder changes no longer overwrite it.
     */
    private boolean gameDirEdited;

    private InstallerFrame() {
        super("MelneTra Installer");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Undecorated mode may only change before the frame is displayable. That holds here,
        // because open() calls setVisible after construction.
        setUndecorated(true);
        // logo is null when the icon resource is missing or unreadable, and the frame then keeps
        // the default icon.
        if (logo != null) setIconImage(logo);

        WindowPanel root = new WindowPanel();
        root.add(sidebar(), BorderLayout.WEST);
        JPanel content = new JPanel(new BorderLayout());
        content.setOpaque(false);
        content.add(titleBar(), BorderLayout.NORTH);
        pageHost.setOpaque(false);
        // These card names must match the strings in select's switch, or a sidebar click shows the
        // wrong page.
        pageHost.add(installPage(), "install");
        pageHost.add(uninstallPage(), "uninstall");
        pageHost.add(aboutPage(), "about");
        content.add(pageHost, BorderLayout.CENTER);
        root.add(content, BorderLayout.CENTER);
        setContentPane(root);

        // Undecorated windows have no OS rounded corners; fall back to masking
        // the window shape where per-pixel transparency is unavailable.
        GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        if (device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)) {
            setBackground(new Color(0, 0, 0, 0));
        } else {
            addComponentListener(new ComponentAdapter() {
                @Override public void componentResized(ComponentEvent e) {
                    // setShape takes fixed geometry, so the mask is rebuilt on every resize. The
                    // 36 arc matches WindowPanel's painted corners.
                    setShape(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 36, 36));
                }
            });
        }

        // Smart defaults from the detected Minecraft folder.
        Path detectedMc = MinecraftDirs.detect();
        // Both defaults are set before the document listeners are attached. These setText calls
        // therefore neither run refreshInstalled twice nor mark the game folder as edited.
        mcDir.setText(detectedMc.toString());
        gameDir.setText(Installer.defaultGameDir(detectedMc).toString());
        mcDir.getDocument().addDocumentListener(new SimpleDocListener(() -> {
            // The game folder follows the Minecraft folder until the user changes it by typing or
            // with Browse. Once changed, a manual choice is never overwritten.
            // A typed path that is not valid yet leaves the game folder as it was.
            if (!gameDirEdited) {
                try {
                    // Path.of throws InvalidPathException for text that is not a valid path, for
                    // example while the user is halfway through typing.
                    gameDir.setText(Installer.defaultGameDir(Path.of(this.mcDir.getText().trim())).toString());
                } catch (InvalidPathException ignored) {
                }
            }
            // Runs on every keystroke in the Minecraft folder, so the badge and buttons follow the
            // typed path live.
            refreshInstalled();
        }));
        // Only changes made while the game field has focus count as user edits. Programmatic
        // setText calls from the Minecraft folder listener happen without focus and leave the flag
        // alone.
        gameDir.getDocument().addDocumentListener(new SimpleDocListener(() -> { if (gameDir.isFocusOwner()) gameDirEdited = true; }));
        install.addActionListener(e -> runInstall());
        uninstall.addActionListener(e -> runUninstall());
        // The first check runs with busy still false, so the button reads Install or Update from
        // the start.
        refreshInstalled();
        // Shows the install page and makes Install the default button, so Enter starts an install
        // there.
        select(0);

        // The size is set before setLocationRelativeTo, so centring uses the final 880 by 610
        // size.
        setSize(new Dimension(880, 610));
        addWindowListener(new WindowAdapter() {
            // Initial focus goes to the Install button rather than a text field.
            @Override public void windowOpened(WindowEvent e) { install.requestFocusInWindow(); }
        });
        setLocationRelativeTo(null);
    }

    // The window is drawn as one panel; this is the whole background.
    private static final class WindowPanel extends JPanel {
        WindowPanel() {
            super(new BorderLayout());
            setOpaque(false);
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = Ui.smooth(g);
            // Width and height are reduced by one so the one-pixel border stroke at the end fits
            // inside the component.
            Shape window = new RoundRectangle2D.Float(0, 0, getWidth() - 1, getHeight() - 1, 36, 36);
            g2.setColor(Ui.PANEL);
            g2.fill(window);
            // Clipping to the rounded shape keeps the square sidebar and glow fills out of the
            // transparent corners.
            g2.clip(window);
            g2.setColor(Ui.SIDEBAR);
            g2.fillRect(0, 0, SIDEBAR_W, getHeight());
            g2.setColor(Ui.BORDER);
            // A one-pixel divider at x = SIDEBAR_W separates the sidebar from the content.
            g2.fillRect(SIDEBAR_W, 0, 1, getHeight());
            // Accent glow in the top-right corner.
            g2.setPaint(new RadialGradientPaint(getWidth() - 60f, -40f, 320f,
                    new float[] {0f, 1f},
                    new Color[] {Ui.alpha(Ui.ACCENT, 38), Ui.alpha(Ui.ACCENT, 0)}));
            // The glow is centred 60 px left of the right edge and 40 px above the top, with
            // radius 320. Its alpha falls from 38 to 0 and it fills only the area right of the
            // divider.
            g2.fillRect(SIDEBAR_W + 1, 0, getWidth(), getHeight());
            // The clip is cleared before the outline is drawn so the full rounded border is
            // stroked.
            g2.setClip(null);
            g2.setColor(Ui.BORDER);
            g2.draw(window);
            g2.dispose();
        }
    }

    /** Sidebar wordmark: module logo plus "MelneTra". */
    private final class Logo extends JComponent {
        Logo() {
            setAlignmentX(0);
            setPreferredSize(new Dimension(SIDEBAR_W - 28, 44));
            setMaximumSize(new Dimension(SIDEBAR_W, 44));
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = Ui.smooth(g);
            // The halo circle is 44 px wide, and the image is clipped to a 40 px circle inset by
            // 2, which leaves a 2 px accent ring.
            int d = 40;
            if (logo != null) {
                g2.setColor(Ui.alpha(Ui.ACCENT, 60));
                g2.fill(new Ellipse2D.Float(0, 0, d + 4, d + 4));
                g2.setClip(new Ellipse2D.Float(2, 2, d, d));
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g2.drawImage(logo, 2, 2, d, d, null);
                g2.setClip(null);
            }
            // With d = 40 the text starts at x = 54, 14 px right of the logo area.
            int tx = d + 14;
            g2.setFont(Ui.font(Font.BOLD, 21f));
            FontMetrics fm = g2.getFontMetrics();
            g2.setColor(Ui.ACCENT_LIGHT);
            g2.drawString("Melne", tx, 22);
            g2.setColor(Ui.TEXT);
            // "Tra" is placed right after the measured width of "Melne", so both halves read as
            // one word in two colours.
            g2.drawString("Tra", tx + fm.stringWidth("Melne"), 22);
            g2.setFont(Ui.font(Font.PLAIN, 12f));
            g2.setColor(Ui.TEXT_DIM);
            // The version line starts one pixel further right than the wordmark.
            g2.drawString("Installer  \u00b7  v" + Versions.MELNETRA, tx + 1, 39);
            g2.dispose();
        }
    }

    /** One entry in the sidebar navigation. */
    private final class NavItem extends JComponent {
        /**
         * Compared with the argument of select, and must equal the position of this item's page in
         * select's switch.
         */
        final int index;
        private final String label;
        private final Ui.Icon icon;
        private final Ui.Fade hover = new Ui.Fade(this);
        private final Ui.Fade active = new Ui.Fade(this);

        NavItem(int index, String label, Ui.Icon icon) {
            this.index = index;
            this.label = label;
            this.icon = icon;
            setAlignmentX(0);
            setPreferredSize(new Dimension(SIDEBAR_W - 28, 38));
            setMaximumSize(new Dimension(SIDEBAR_W, 38));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hover.to(1f); }
                @Override public void mouseExited(MouseEvent e) { hover.to(0f); }
                // Selection happens on press rather than click, so a slight mouse movement between
                // press and release still switches the page.
                @Override public void mousePressed(MouseEvent e) { select(NavItem.this.index); }
            });
        }

        void setActive(boolean value) { active.to(value ? 1f : 0f); }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = Ui.smooth(g);
            float a = active.get();
            float h = hover.get();
            int w = getWidth(), ht = getHeight();
            // Pill backdrop fades in with hover and out once selected.
            if (h > 0.01f && a < 0.99f) {
                // Hover alpha scales by both fades. Fully hovered and inactive gives 12, and it
                // shrinks to 0 as the item becomes active.
                g2.setColor(Ui.alpha(Color.WHITE, Math.round(12 * h * (1f - a))));
                g2.fillRoundRect(0, 0, w, ht, 18, 18);
            }
            if (a > 0.01f) {
                g2.setColor(Ui.alpha(Ui.ACCENT, Math.round(48 * a)));
                g2.fillRoundRect(0, 0, w, ht, 18, 18);
                g2.setColor(Ui.alpha(Ui.ACCENT_LIGHT, Math.round(255 * a)));
                // The 3 px accent bar leaves 9 px above and below. At the 38 px height it is 20 px
                // tall.
                g2.fillRoundRect(0, 9, 3, ht - 18, 3, 3);
            }
            // The colour blends secondary text toward full text colour with hover, then fully to
            // text colour with activity. The icon further shifts toward the light accent when
            // active.
            Color fg = Ui.lerp(Ui.lerp(Ui.TEXT_SECONDARY, Ui.TEXT, h), Ui.TEXT, a);
            Ui.icon(g2, icon, 16, (ht - 16) / 2f, 16, Ui.lerp(fg, Ui.ACCENT_LIGHT, a));
            // The label switches to bold once the active fade passes its midpoint.
            g2.setFont(Ui.font(a > 0.5f ? Font.BOLD : Font.PLAIN, 14f));
            g2.setColor(fg);
            FontMetrics fm = g2.getFontMetrics();
            // Text starts at 44: the icon sits at x = 16 and is 16 px wide, then a 12 px gap
            // follows.
            int tx = 18 + 26;
            // Hover nudges the label up to 2 px right. The y formula centres the font's line
            // height in the row and then adds the ascent to reach the baseline.
            g2.drawString(label, tx + Math.round(h * 2), (ht - fm.getHeight()) / 2 + fm.getAscent());
            g2.dispose();
        }
    }

    /** Top-right window controls that float over the content, no title bar. */
    private static final class WindowButton extends JComponent {
        private final Ui.Icon icon;
        private final boolean close;
        private final Ui.Fade hover = new Ui.Fade(this);

        WindowButton(Ui.Icon icon, boolean close, Runnable action) {
            this.icon = icon;
            this.close = close;
            setPreferredSize(new Dimension(30, 30));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hover.to(1f); }
                @Override public void mouseExited(MouseEvent e) { hover.to(0f); }
                // The action runs on release only when the pointer is still over the button, so
                // pressing and dragging off cancels it.
                @Override public void mouseReleased(MouseEvent e) { if (contains(e.getPoint())) action.run(); }
            });
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = Ui.smooth(g);
            float h = hover.get();
            // The close button turns red on hover, up to alpha 200. The minimise button gets a
            // faint white wash, up to alpha 18.
            Color bg = close
                    ? Ui.alpha(Ui.ERROR, Math.round(200 * h))
                    : Ui.alpha(Color.WHITE, Math.round(18 * h));
            g2.setColor(bg);
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), 16, 16);
            // A 14 px icon at offset 8 is centred in the 30 px button: 8 + 14 + 8 = 30.
            Ui.icon(g2, icon, 8, 8, 14, Ui.lerp(Ui.TEXT_SECONDARY, Color.WHITE, h));
            g2.dispose();
        }
    }

    // ----------------------------------------------------------------- pages

    private JComponent sidebar() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        // Only the width matters here, because BorderLayout.WEST stretches the sidebar to the full
        // height.
        p.setPreferredSize(new Dimension(SIDEBAR_W, 10));
        p.setBorder(BorderFactory.createEmptyBorder(22, 14, 18, 14));

        p.add(new Logo());
        p.add(Box.createVerticalStrut(26));

        String[] labels = {"Install", "Uninstall", "About"};
        Ui.Icon[] icons = {Ui.Icon.DOWNLOAD, Ui.Icon.TRASH, Ui.Icon.INFO};
        // Each item's loop index becomes the index select receives, so this order must stay
        // Install, Uninstall, About.
        for (int i = 0; i < labels.length; i++) {
            NavItem item = new NavItem(i, labels[i], icons[i]);
            nav.add(item);
            p.add(item);
            p.add(Box.createVerticalStrut(4));
        }
        // The glue takes the spare height and pushes the badge and the version line to the bottom
        // of the sidebar.
        p.add(Box.createVerticalGlue());
        p.add(installedBadge);
        p.add(Box.createVerticalStrut(10));
        JLabel versions = text("Minecraft " + Versions.MINECRAFT + "  \u00b7  Fabric " + Versions.LOADER,
                11.5f, Ui.TEXT_DIM);
        versions.setAlignmentX(0);
        versions.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
        p.add(versions);
        // Presses on the empty sidebar move the window. NavItems have their own mouse listeners,
        // so Swing delivers their events to them and not to this panel.
        dragWindowWith(p);
        return p;
    }

    private JComponent titleBar() {
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        bar.setOpaque(false);
        bar.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 12));
        bar.add(new WindowButton(Ui.Icon.MINUS, false, () -> setState(Frame.ICONIFIED)));
        // Sends a WINDOW_CLOSING event so EXIT_ON_CLOSE ends the application the same way a native
        // close button would.
        bar.add(new WindowButton(Ui.Icon.CROSS, true, () -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING))));
        dragWindowWith(bar);
        return bar;
    }

    private JComponent installPage() {
        JPanel page = page("Install MelneTra", "Adds an MelneTra profile to the official Minecraft Launcher.");

        // Location
        Ui.Card location = card();
        GridBagConstraints c = column();
        location.add(section("Location"), c);
        location.add(fieldLabel("Minecraft folder"), c);
        location.add(withBrowse(mcDir), c);
        location.add(hint("Folder of the official Minecraft Launcher (.minecraft)."), c);
        location.add(fieldLabel("Game folder"), c);
        location.add(withBrowse(gameDir), c);
        // The last row in a card uses a zero bottom inset so the card's own padding sets the gap.
        c.insets = new Insets(0, 0, 0, 0);
        location.add(hint("Options, worlds and mods of the MelneTra profile are kept here."), c);
        addToPage(page, location);

        // Profile
        Ui.Card profile = card();
        c = column();
        profile.add(section("Profile"), c);
        JPanel row = new JPanel(new GridBagLayout());
        row.setOpaque(false);
        GridBagConstraints r = new GridBagConstraints();
        r.fill = GridBagConstraints.HORIZONTAL;
        r.anchor = GridBagConstraints.FIRST_LINE_START;
        r.weightx = 1;
        r.insets = new Insets(0, 0, 0, 18);
        // The tiny preferred width lets the GridBag weight give the name field all spare width
        // beside the memory chips.
        name.setPreferredSize(new Dimension(10, 34));
        row.add(labeled("Profile name", name), r);
        r.weightx = 0;
        r.insets = new Insets(0, 0, 0, 0);
        JPanel chips = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        chips.setOpaque(false);
        ButtonGroup group = new ButtonGroup();
        for (String m : MEMORY) {
            Ui.Chip chip = new Ui.Chip(m);
            // The ButtonGroup keeps exactly one memory chip selected once one is set.
            group.add(chip);
            memoryChips.add(chip);
            chips.add(chip);
        }
        memoryChips.get(2).setSelected(true); // 4 GB
        row.add(labeled("Memory", chips), r);
        c.insets = new Insets(0, 0, 0, 0);
        profile.add(row, c);
        addToPage(page, profile);

        // Action row
        JPanel bottom = new JPanel(new BorderLayout(18, 0));
        bottom.setOpaque(false);
        JPanel prog = new JPanel(new BorderLayout(0, 8));
        prog.setOpaque(false);
        status.set(null, "Ready to install MelneTra " + Versions.MELNETRA + ".", Ui.TEXT_SECONDARY);
        prog.add(status, BorderLayout.NORTH);
        prog.add(progress, BorderLayout.CENTER);
        bottom.add(prog, BorderLayout.CENTER);
        install.setFont(Ui.font(Font.BOLD, 14f));
        install.setPreferredSize(new Dimension(170, 44));
        // The minimum size keeps the button at 170 px when the window content is squeezed.
        install.setMinimumSize(new Dimension(170, 44));
        bottom.add(install, BorderLayout.EAST);
        bottom.setMinimumSize(new Dimension(10, 48));
        // This weighted glue takes all spare height and pins the action row to the bottom of the
        // page.
        addToPage(page, Box.createVerticalGlue(), 1);
        addToPage(page, bottom);
        return page;
    }

    private JComponent uninstallPage() {
        JPanel page = page("Uninstall", "Removes the MelneTra profile from the Minecraft Launcher.");

        Ui.Card info = card();
        GridBagConstraints c = column();
        info.add(section("What happens"), c);
        info.add(bullet(Ui.Icon.CROSS, Ui.ERROR, "The MelneTra profile disappears from the launcher."), c);
        info.add(bullet(Ui.Icon.CROSS, Ui.ERROR, "MelneTra and Fabric API are removed from the profile's mods folder."), c);
        info.add(bullet(Ui.Icon.CHECK, Ui.SUCCESS, "Worlds, options, screenshots and other mods stay where they are."), c);
        c.insets = new Insets(10, 0, 0, 0);
        // This label's text is set by refreshInstalled to the detected install folder, or to the
        // not-installed message.
        info.add(installedAt, c);
        addToPage(page, info);

        addToPage(page, Box.createVerticalGlue(), 1);
        JPanel bottom = new JPanel(new BorderLayout(18, 0));
        bottom.setOpaque(false);
        // A single space gives the status line its height before the first message arrives.
        uninstallStatus.set(null, " ", Ui.TEXT_SECONDARY);
        bottom.add(uninstallStatus, BorderLayout.CENTER);
        uninstall.setPreferredSize(new Dimension(190, 44));
        uninstall.setFont(Ui.font(Font.BOLD, 14f));
        bottom.add(uninstall, BorderLayout.EAST);
        addToPage(page, bottom);
        return page;
    }

    private JComponent aboutPage() {
        JPanel page = page("About", "A modern, minimalistic Minecraft client.");

        Ui.Card card = card();
        GridBagConstraints c = column();
        card.add(section("Versions"), c);
        card.add(infoRow("MelneTra", Versions.MELNETRA), c);
        card.add(infoRow("Minecraft", Versions.MINECRAFT), c);
        card.add(infoRow("Fabric Loader", Versions.LOADER), c);
        card.add(infoRow("Fabric API", Versions.FABRIC_API), c);
        c.insets = new Insets(0, 0, 0, 0);
        // Only the host of the download URL is shown, with the full string as the fallback from
        // hostOf.
        card.add(infoRow("Download server", hostOf(Versions.DOWNLOAD_URL)), c);
        addToPage(page, card);

        Ui.Card help = card();
        c = column();
        help.add(section("Good to know"), c);
        help.add(bullet(Ui.Icon.CHECK, Ui.ACCENT_LIGHT, "Open the MelneTra menu in game with RIGHT SHIFT."), c);
        help.add(bullet(Ui.Icon.CHECK, Ui.ACCENT_LIGHT, "To update, run the installer again - it always fetches the newest MelneTra."), c);
        c.insets = new Insets(0, 0, 0, 0);
        help.add(bullet(Ui.Icon.CHECK, Ui.ACCENT_LIGHT, "Java comes with the Minecraft Launcher, nothing else to install."), c);
        addToPage(page, help);

        addToPage(page, Box.createVerticalGlue(), 1);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.setOpaque(false);
        Ui.Button web = new Ui.Button("Open download page", Ui.Style.SECONDARY);
        web.addActionListener(e -> {
            // Any failure to open a browser is ignored, including when Desktop is unsupported, and
            // the button simply does nothing.
            try { Desktop.getDesktop().browse(URI.create(Versions.DOWNLOAD_URL)); } catch (Exception ignored) {}
        });
        bottom.add(web, BorderLayout.EAST);
        addToPage(page, bottom);
        return page;
    }

    // ---------------------------------------------------------- layout parts

    private static String hostOf(String url) {
        try {
            // URI.create throws IllegalArgumentException for bad syntax, a RuntimeException caught
            // below. getHost is null for URIs without an authority, and both cases return the
            // input unchanged.
            String host = URI.create(url).getHost();
            return host == null ? url : host;
        } catch (RuntimeException e) {
            return url;
        }
    }

    /** A page shell with a title and the shared padding. */
    private static JPanel page(String title, String subtitle) {
        // GridBagLayout with gridx 0 and the default relative gridy stacks each add below the
        // previous one, giving a single column.
        JPanel p = new JPanel(new GridBagLayout());
        p.setOpaque(false);
        p.setBorder(BorderFactory.createEmptyBorder(0, 30, 26, 30));
        GridBagConstraints c = column();
        c.insets = new Insets(0, 0, 2, 0);
        p.add(text(title, 25f, Ui.TEXT, Font.BOLD), c);
        c.insets = new Insets(0, 0, 18, 0);
        p.add(text(subtitle, 13f, Ui.TEXT_DIM), c);
        return p;
    }

    /** Appends a child across the page's column. */
    private static void addToPage(JPanel page, JComponent component) {
        addToPage(page, component, 0);
    }

    private static void addToPage(JPanel page, Component component, double weighty) {
        GridBagConstraints c = column();
        c.weighty = weighty;
        // Weighted children, the glue, fill both ways and absorb spare height. Others stretch only
        // horizontally and keep a 12 px gap below.
        c.fill = weighty > 0 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 0, 12, 0);
        page.add(component, c);
    }

    /** Column-filling constraints for the vertical stack layout. */
    private static GridBagConstraints column() {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        // The constraints leave gridy at RELATIVE, so each add with this object lands on the next
        // row of the same column.
        c.anchor = GridBagConstraints.FIRST_LINE_START;
        c.insets = new Insets(0, 0, 8, 0);
        return c;
    }

    private static Ui.Card card() {
        Ui.Card card = new Ui.Card(new GridBagLayout(), Ui.CARD, Ui.BORDER, 12);
        card.setBorder(BorderFactory.createEmptyBorder(14, 16, 16, 16));
        return card;
    }

    private static JComponent section(String title) {
        JLabel label = new JLabel(title) {
            @Override protected void paintComponent(Graphics g) {
                // Accent bar, then the label on top.
                Graphics2D g2 = Ui.smooth(g);
                g2.setColor(Ui.ACCENT);
                // The 3 by 14 accent bar is centred vertically at x = 0. The 11 px left border
                // then moves the text clear of it.
                g2.fillRoundRect(0, (getHeight() - 14) / 2, 3, 14, 3, 3);
                g2.dispose();
                // Called after the bar is drawn so the label text paints on top.
                super.paintComponent(g);
            }
        };
        label.setFont(Ui.font(Font.BOLD, 14f));
        label.setForeground(Ui.TEXT);
        label.setBorder(BorderFactory.createEmptyBorder(0, 11, 2, 0));
        return label;
    }

    private static JLabel fieldLabel(String s) {
        return text(s, 12.5f, Ui.TEXT_SECONDARY, Font.BOLD);
    }

    private static JLabel hint(String s) {
        JLabel l = text(s, 12f, Ui.TEXT_DIM);
        l.setBorder(BorderFactory.createEmptyBorder(0, 2, 6, 0));
        return l;
    }

    private static JLabel text(String s, float size, Color color) {
        return text(s, size, color, Font.PLAIN);
    }

    private static JLabel text(String s, float size, Color color, int style) {
        JLabel label = new JLabel(s);
        label.setFont(Ui.font(style, size));
        label.setForeground(color);
        return label;
    }

    private static JPanel labeled(String label, JComponent field) {
        JPanel p = new JPanel(new BorderLayout(0, 6));
        p.setOpaque(false);
        p.add(fieldLabel(label), BorderLayout.NORTH);
        p.add(field, BorderLayout.CENTER);
        return p;
    }

    private static JComponent bullet(Ui.Icon icon, Color color, String s) {
        JLabel label = new JLabel(s) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = Ui.smooth(g);
                // The 14 px icon sits at the left edge, centred vertically. The 24 px left border
                // places the text beside it.
                Ui.icon(g2, icon, 0, (getHeight() - 14) / 2f, 14, color);
                g2.dispose();
                super.paintComponent(g);
            }
        };
        label.setFont(Ui.font(Font.PLAIN, 13f));
        label.setForeground(Ui.TEXT);
        label.setBorder(BorderFactory.createEmptyBorder(1, 24, 1, 0));
        return label;
    }

    private static JComponent infoRow(String key, String value) {
        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);
        p.add(text(key, 13f, Ui.TEXT_SECONDARY), BorderLayout.WEST);
        // BorderLayout places the key at the left edge and the bold value at the right edge of the
        // row.
        p.add(text(value, 13f, Ui.TEXT, Font.BOLD), BorderLayout.EAST);
        return p;
    }

    /** A path field with a Browse button, used in the location card. */
    private JComponent withBrowse(JTextField field) {
        JPanel p = new JPanel(new BorderLayout(8, 0));
        p.setOpaque(false);
        Ui.Button browse = new Ui.Button("Browse", Ui.Style.SECONDARY);
        browse.setFont(Ui.font(Font.BOLD, 12.5f));
        browse.setPreferredSize(new Dimension(92, 36));
        browse.addActionListener(e -> {
            // The chooser opens at the field's current path and accepts only directories.
            JFileChooser chooser = new JFileChooser(field.getText());
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                // The edited flag is set before setText. Browse sets the text without focus, so
                // the game field's listener would not mark it as a user choice on its own.
                if (field == gameDir) gameDirEdited = true;
                field.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });
        // Registered for setBusy, so each Browse button is locked during a run.
        browseButtons.add(browse);
        field.setPreferredSize(new Dimension(10, 36));
        p.add(field, BorderLayout.CENTER);
        p.add(browse, BorderLayout.EAST);
        return p;
    }

    // ------------------------------------------------------------- behavior

    /** Drags the undecorated window around from one of its panels. */
    private void dragWindowWith(JComponent handle) {
        MouseAdapter drag = new MouseAdapter() {
            private Point start;
            @Override public void mousePressed(MouseEvent e) {
                start = e.getLocationOnScreen();
                // start holds the pointer's offset from the window origin. Pressing at screen
                // (500, 300) with the window at (400, 200) stores (100, 100); dragging to (520,
                // 310) moves the window to (420, 210).
                start.translate(-getX(), -getY());
            }
            @Override public void mouseDragged(MouseEvent e) {
                // A drag can arrive without a press seen by this handle, and it is ignored then.
                if (start == null) return;
                Point p = e.getLocationOnScreen();
                setLocation(p.x - start.x, p.y - start.y);
            }
        };
        handle.addMouseListener(drag);
        handle.addMouseMotionListener(drag);
    }

    /** Activates one sidebar entry and shows its page. */
    private void select(int index) {
        for (NavItem item : nav) item.setActive(item.index == index);
        // Any index other than 1 or 2 falls back to the install page.
        pages.show(pageHost, switch (index) {
            case 1 -> "uninstall";
            case 2 -> "about";
            default -> "install";
        });
        // Enter triggers Install only while the install page is shown. Other pages have no default
        // button.
        getRootPane().setDefaultButton(index == 0 ? install : null);
    }

    /** Updates the sidebar badge and the action buttons from the real state. */
    private void refreshInstalled() {
        Path installed;
        try {
            // Path.of throws InvalidPathException, a RuntimeException, for invalid typed text. Any
            // failure or a null result counts as not installed.
            installed = Installer.installedGameDir(Path.of(mcDir.getText().trim()));
        } catch (RuntimeException e) {
            installed = null; // typed path is not a Minecraft folder (yet)
        }
        installedBadge.set(installed != null);
        // The label is left alone while busy so "Installing..." stays visible until done() clears
        // the flag.
        if (!busy) install.setText(installed != null ? "Update" : "Install");
        installedAt.setText(installed != null
                ? "Installed in  " + installed
                : "MelneTra is not installed in this Minecraft Launcher.");
        // Remove is enabled only when nothing runs and an install was found.
        uninstall.setEnabled(!busy && installed != null);
    }

    /**
     * Instance initialisers run in textual order before the constructor body, even though they
     * appear below it. pages must stay declared above pageHost, which is built from it.
     */
    private final JLabel installedAt = text("", 13f, Ui.TEXT_SECONDARY);
    private final Ui.Button uninstall = new Ui.Button("Remove MelneTra", Ui.Style.DANGER);
    private final StatusLine uninstallStatus = new StatusLine();
    private final CardLayout pages = new CardLayout();
    private final JPanel pageHost = new JPanel(pages);
    private final List<NavItem> nav = new ArrayList<>();
    private final InstalledBadge installedBadge = new InstalledBadge();
    /**
     * Loaded once per frame. It stays null when the resource is missing, and the logo drawing and
     * frame icon are then skipped.
     */
    private final Image logo = loadIcon();
    /**
     * Read and written only on the EDT: through setBusy, the run methods and the invokeLater block
     * in report.
     */
    private boolean busy;

    // ------------------------------------------------------------- sidebar badge

    /** "Installed" / "Not installed" chip at the bottom of the sidebar. */
    private static final class InstalledBadge extends JComponent {
        private boolean installed;

        InstalledBadge() {
            setAlignmentX(0);
            setPreferredSize(new Dimension(SIDEBAR_W - 28, 30));
            setMaximumSize(new Dimension(SIDEBAR_W - 28, 30));
        }

        /**
         * Stores the state and repaints. The caller, refreshInstalled, runs on the EDT.
         */
        void set(boolean value) {
            installed = value;
            repaint();
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = Ui.smooth(g);
            Color color = installed ? Ui.SUCCESS : Ui.TEXT_DIM;
            g2.setColor(Ui.CARD);
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 16, 16);
            g2.setColor(Ui.BORDER);
            g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 16, 16);
            g2.setColor(Ui.alpha(color, 70));
            // The 12 px halo and the 6 px dot share the centre x = 16, since 10 + 6 and 13 + 3
            // both give 16. The text starts at 30, right of both.
            g2.fill(new Ellipse2D.Float(10, getHeight() / 2f - 6, 12, 12));
            g2.setColor(color);
            g2.fill(new Ellipse2D.Float(13, getHeight() / 2f - 3, 6, 6));
            g2.setFont(Ui.font(Font.BOLD, 12.5f));
            g2.setColor(installed ? Ui.TEXT : Ui.TEXT_SECONDARY);
            FontMetrics fm = g2.getFontMetrics();
            g2.drawString(installed ? "Installed" : "Not installed", 30,
                    (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
            g2.dispose();
        }
    }

    // ------------------------------------------------------------ status line

    /** A label with an optional inline icon, wrapping long messages. */
    private static final class StatusLine extends JLabel {
        private Ui.Icon icon;
        /**
         * Kept so paintComponent can draw the icon in the same colour as the text.
         */
        private Color color = Ui.TEXT_SECONDARY;

        StatusLine() {
            setFont(Ui.font(Font.PLAIN, 13f));
            setVerticalAlignment(TOP);
        }

        void set(Ui.Icon icon, String message, Color color) {
            this.icon = icon;
            this.color = color;
            setForeground(color);
            // Escaped and shown as HTML so long messages wrap.
            String safe = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            setText("<html>" + safe + "</html>");
            // The 22 px left border makes room for the 15 px icon drawn at x = 0 and is removed
            // when there is no icon.
            setBorder(BorderFactory.createEmptyBorder(0, icon != null ? 22 : 0, 0, 0));
        }

        @Override protected void paintComponent(Graphics g) {
            if (icon != null) {
                Graphics2D g2 = Ui.smooth(g);
                Ui.icon(g2, icon, 0, 1, 15, color);
                g2.dispose();
            }
            super.paintComponent(g);
        }
    }

    /** Loads the module logo shown in the sidebar, or null if it is missing. */
    private static Image loadIcon() {
        // try-with-resources closes the stream. A missing resource gives a null stream, and
        // ImageIO.read returns null when no reader matches, so both cases end as null.
        try (InputStream in = InstallerFrame.class.getResourceAsStream("/melnetra-installer/icon.png")) {
            if (in == null) return null;
            return ImageIO.read(in);
        } catch (Exception e) {
            // Any read failure gives null, so the sidebar shows the wordmark without a logo.
            return null;
        }
    }

    /** Background work with separate success and failure callbacks on the EDT. */
    private interface Work { Object run() throws Exception; }
    private interface Done<T> { void accept(T value); }
    private final class Task extends SwingWorker<Object, Void> {
        private final Work work;
        private final Done<Object> done;
        private final Done<String> failed;

        Task(Work work, Done<Object> done, Done<String> failed) {
            this.work = work;
            this.done = done;
            this.failed = failed;
        }

        /**
         * Runs on the worker thread, so work must not touch Swing components.
         */
        @Override protected Object doInBackground() throws Exception { return work.run(); }

        @Override protected void done() {
            // busy is cleared before the callbacks. Reports still queued are then dropped, and
            // refreshInstalled restores the button label before the final status is written.
            setBusy(false);
            try {
                done.accept(get());
            } catch (Exception e) {
                // get wraps a failure from work in an ExecutionException, so its cause holds the
                // real error. Cancellation and interruption have no cause and use the exception
                // itself.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                // When the message is null, toString is shown instead, which at least gives the
                // exception class name.
                failed.accept(cause.getMessage() == null ? cause.toString() : cause.getMessage());
            }
        }
    }

    /** DocumentListener that fires a single callback for any change. */
    private record SimpleDocListener(Runnable action) implements DocumentListener {
        /**
         * setText fires a remove and then an insert, so the callback can run twice for one
         * programmatic change.
         */
        @Override public void insertUpdate(DocumentEvent e) { action.run(); }
        @Override public void removeUpdate(DocumentEvent e) { action.run(); }
        @Override public void changedUpdate(DocumentEvent e) { action.run(); }
    }
}
