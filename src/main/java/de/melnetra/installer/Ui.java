package de.melnetra.installer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Timer;

/**
 * The installer window's dark look: its colours, fonts, vector icons and the
 * painted controls the frame is built from.
 */
final class Ui {

    static final Color PANEL = new Color(0x16161D);
    static final Color SIDEBAR = new Color(0x101016);
    static final Color CARD = new Color(0x1E1E28);
    static final Color BORDER = new Color(0x2D2D3B);
    /** The accent InstallerFrame.open() also hands FlatLaf as {@code @accentColor}. */
    static final Color ACCENT = new Color(0x8B5CF6);
    static final Color ACCENT_LIGHT = new Color(0xA78BFA);
    static final Color TEXT = new Color(0xF2F2F7);
    static final Color TEXT_SECONDARY = new Color(0xB4B4C4);
    static final Color TEXT_DIM = new Color(0x7A7A8C);
    static final Color SUCCESS = new Color(0x34D399);
    static final Color ERROR = new Color(0xF87171);

    /** The small vector icons drawn by {@link #icon}. */
    enum Icon { CHECK, CROSS, DOWNLOAD, INFO, MINUS, TRASH, WARNING }

    /** The colour schemes of {@link Button}. */
    enum Style { PRIMARY, SECONDARY, DANGER }

    private Ui() {}

    static Font font(int style, float size) {
        return new Font(Font.SANS_SERIF, style, Math.round(size)).deriveFont(size);
    }

    /** A copy of {@code g} with antialiasing on; the caller disposes it. */
    static Graphics2D smooth(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        return g2;
    }

    static Color alpha(Color c, int alpha) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, alpha)));
    }

    /** Blends from {@code a} at 0 to {@code b} at 1. */
    static Color lerp(Color a, Color b, float t) {
        float u = Math.max(0f, Math.min(1f, t));
        return new Color(
                Math.round(a.getRed() + (b.getRed() - a.getRed()) * u),
                Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * u),
                Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * u),
                Math.round(a.getAlpha() + (b.getAlpha() - a.getAlpha()) * u));
    }

    static JTextField field(JTextField field) {
        field.setFont(font(Font.PLAIN, 13f));
        field.setForeground(TEXT);
        field.setBackground(CARD);
        field.setCaretColor(TEXT);
        return field;
    }

    /** Draws {@code icon} into the square at x, y with the given side length. */
    static void icon(Graphics2D g, Icon icon, float x, float y, float size, Color color) {
        Graphics2D g2 = (Graphics2D) g.create();
        // Every icon is drawn on a 16 by 16 grid and scaled to the requested size.
        g2.translate(x, y);
        g2.scale(size / 16f, size / 16f);
        g2.setColor(color);
        g2.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        switch (icon) {
            case CHECK -> g2.draw(polyline(2.5f, 8.5f, 6.5f, 12.5f, 13.5f, 4f));
            case CROSS -> {
                g2.draw(new Line2D.Float(3.5f, 3.5f, 12.5f, 12.5f));
                g2.draw(new Line2D.Float(12.5f, 3.5f, 3.5f, 12.5f));
            }
            case DOWNLOAD -> {
                g2.draw(new Line2D.Float(8f, 2f, 8f, 10.5f));
                g2.draw(polyline(4.5f, 7.5f, 8f, 11f, 11.5f, 7.5f));
                g2.draw(polyline(2.5f, 11f, 2.5f, 14f, 13.5f, 14f, 13.5f, 11f));
            }
            case INFO -> {
                g2.draw(new Ellipse2D.Float(1.5f, 1.5f, 13f, 13f));
                g2.draw(new Line2D.Float(8f, 7.5f, 8f, 11.5f));
                g2.fill(new Ellipse2D.Float(7f, 3.8f, 2f, 2f));
            }
            case MINUS -> g2.draw(new Line2D.Float(3f, 8f, 13f, 8f));
            case TRASH -> {
                g2.draw(new Line2D.Float(2f, 4f, 14f, 4f));
                g2.draw(polyline(6f, 4f, 6f, 2f, 10f, 2f, 10f, 4f));
                g2.draw(new RoundRectangle2D.Float(3.5f, 4f, 9f, 10.5f, 2.5f, 2.5f));
                g2.draw(new Line2D.Float(6.5f, 7f, 6.5f, 11.5f));
                g2.draw(new Line2D.Float(9.5f, 7f, 9.5f, 11.5f));
            }
            case WARNING -> {
                Path2D.Float triangle = polyline(8f, 1.5f, 15f, 14f, 1f, 14f);
                triangle.closePath();
                g2.draw(triangle);
                g2.draw(new Line2D.Float(8f, 6f, 8f, 9.5f));
                g2.fill(new Ellipse2D.Float(7.1f, 11f, 1.8f, 1.8f));
            }
        }
        g2.dispose();
    }

    private static Path2D.Float polyline(float... xy) {
        Path2D.Float path = new Path2D.Float();
        path.moveTo(xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            path.lineTo(xy[i], xy[i + 1]);
        }
        return path;
    }

    /** A rounded push button painted in one of the {@link Style}s. */
    static final class Button extends JButton {
        private final Style style;

        Button(String text, Style style) {
            super(text);
            this.style = style;
            setFont(font(Font.BOLD, 13f));
            setForeground(style == Style.SECONDARY ? TEXT : Color.WHITE);
            // The look's own background and border are replaced by the painting below.
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setRolloverEnabled(true);
            setBorder(BorderFactory.createEmptyBorder(9, 18, 9, 18));
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = smooth(g);
            Color fill = switch (style) {
                case PRIMARY -> ACCENT;
                case SECONDARY -> CARD;
                case DANGER -> Ui.ERROR.darker();  // ERROR alone is ImageObserver.ERROR here
            };
            if (getModel().isPressed()) {
                fill = fill.darker();
            } else if (getModel().isRollover()) {
                fill = lerp(fill, Color.WHITE, 0.12f);
            }
            // A disabled button keeps its shape but fades into the panel.
            if (!isEnabled()) {
                fill = lerp(fill, PANEL, 0.6f);
            }
            g2.setColor(fill);
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 16, 16);
            if (style == Style.SECONDARY) {
                g2.setColor(BORDER);
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 16, 16);
            }
            g2.dispose();
            super.paintComponent(g);
        }
    }

    /** A pill-shaped toggle for one choice of a ButtonGroup. */
    static final class Chip extends JToggleButton {
        Chip(String text) {
            super(text);
            setFont(font(Font.BOLD, 12.5f));
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setRolloverEnabled(true);
            setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));
            setPreferredSize(new Dimension(getPreferredSize().width, 34));
            // The pages fall back to minimum sizes once a long status line widens them, and a
            // chip must not be cut there.
            setMinimumSize(getPreferredSize());
            setForeground(TEXT_SECONDARY);
            addItemListener(e -> setForeground(isSelected() ? TEXT : TEXT_SECONDARY));
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = smooth(g);
            boolean on = isSelected();
            Color fill = on ? alpha(ACCENT, 70) : getModel().isRollover() ? lerp(CARD, Color.WHITE, 0.06f) : PANEL;
            g2.setColor(fill);
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, getHeight(), getHeight());
            g2.setColor(on ? ACCENT : BORDER);
            g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, getHeight(), getHeight());
            g2.dispose();
            super.paintComponent(g);
        }
    }

    /** A transparent panel painted as a rounded card with an outline. */
    static final class Card extends JPanel {
        private final Color fill;
        private final Color border;
        private final int arc;

        Card(LayoutManager layout, Color fill, Color border, int arc) {
            super(layout);
            this.fill = fill;
            this.border = border;
            this.arc = arc;
            setOpaque(false);
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = smooth(g);
            g2.setColor(fill);
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
            g2.setColor(border);
            g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
            g2.dispose();
        }
    }

    /** A thin rounded progress bar, filled from 0 to 1 in a given colour. */
    static final class Progress extends JComponent {
        private double value;
        private Color color = ACCENT;

        Progress() {
            setPreferredSize(new Dimension(10, 8));
        }

        void set(double value, Color color) {
            this.value = Math.max(0, Math.min(1, value));
            this.color = color;
            repaint();
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = smooth(g);
            int h = Math.min(getHeight(), 8);
            int y = (getHeight() - h) / 2;
            g2.setColor(CARD);
            g2.fillRoundRect(0, y, getWidth(), h, h, h);
            g2.setColor(color);
            g2.fillRoundRect(0, y, (int) Math.round(getWidth() * value), h, h, h);
            g2.dispose();
        }
    }

    /** A value that glides toward its target and repaints its component on each step. */
    static final class Fade {
        private final JComponent owner;
        // About 60 steps a second; each covers a quarter of the remaining distance.
        private final Timer timer = new Timer(16, e -> step());
        private float value;
        private float target;

        Fade(JComponent owner) {
            this.owner = owner;
        }

        void to(float target) {
            this.target = target;
            if (!timer.isRunning()) timer.start();
        }

        float get() {
            return value;
        }

        private void step() {
            float rest = target - value;
            value = Math.abs(rest) < 0.02f ? target : value + rest * 0.25f;
            if (value == target) timer.stop();
            owner.repaint();
        }
    }
}
