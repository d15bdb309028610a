/*
 * Builds the launcher's look and its whole window with Swing. Colors, fonts and images are kept in
 * static fields, and small helpers style labels, buttons, fields and scroll panes the same way
 * everywhere. Custom components paint a scaled, darkened picture behind the window (Backdrop),
 * panels with cut corners (Card) and gradient buttons (GameButtonUI), and all three reuse the
 * octagon built by shape. build takes a FriendsLauncher whose fields already hold the controls,
 * then styles them and places them into a header, a left account and memory column, and a central
 * pack, status and log area. It wires a few listeners and shows the frame last. settings opens a
 * modal dialog that writes back into the same launcher fields.
 */
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Has only static members, and every nested class is static, so none of them needs an instance of
 * this class.
 */
final class LauncherTheme {
    /**
     * Palette shared by all painting code; CARD carries alpha 232, so card fills let a little of
     * the backdrop show through.
     */
    static final Color BG = new Color(12, 19, 27), CARD = new Color(19, 29, 42, 232), FIELD = new Color(10, 19, 29),
            LINE = new Color(70, 93, 116), TEXT = new Color(238, 245, 248), MUTED = new Color(171, 188, 201),
            ACCENT = new Color(40, 232, 158);
    /**
     * Both images are loaded once, when the class is initialized, and either may be null; each use
     * below checks for null first.
     */
    static final BufferedImage WORLD = asset("world-background.png"), ICON = asset("friends-icon.png");

    /**
     * Looks the name up under /assets on the classpath and returns null when the resource is
     * absent, when reading throws, or when ImageIO.read finds no reader for the format and returns
     * null itself; try-with-resources closes the stream on every path.
     */
    static BufferedImage asset(String name) {
        try (InputStream s = LauncherTheme.class.getResourceAsStream("/assets/" + name);) {
            return s == null ? null : ImageIO.read(s);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Dialog is a logical font that Java maps to a real one on each system, so sizes stay
     * consistent while the face may differ by platform.
     */
    static Font font(int size, boolean bold) {
        return new Font("Dialog", bold ? Font.BOLD : Font.PLAIN, size);
    }

    /**
     * Content pane of the frame; cache keeps the last rendered background, and w and h hold the
     * size it was made for, starting at -1 so the first paint always builds it.
     */
    static class Backdrop extends JPanel {
        BufferedImage cache;
        int w = -1, h = -1;

        Backdrop() {
            super(new BorderLayout(22, 20));
            setOpaque(true);
            setBackground(BG);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // With no image, only the BG fill done by super.paintComponent is shown.
            if (WORLD == null) return;
            // Rebuild the scaled, darkened background only when the size changes
            if (w != getWidth() || h != getHeight()) {
                w = getWidth();
                h = getHeight();
                // w and h are stored before this check, so a zero-size paint skips drawing, and
                // the next paint at a real size differs from them again and rebuilds.
                if (w <= 0 || h <= 0) return;
                cache = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D c = cache.createGraphics();
                // Cover scaling: the larger ratio makes the image fill both sides and the overflow
                // is centred and cropped; for a 1240x900 panel and a 1920x1080 image, sc is
                // max(0.646, 0.833) = 0.833, giving 1600x900 drawn at x = -180.
                double sc = Math.max(w / (double) WORLD.getWidth(), h / (double) WORLD.getHeight());
                int dw = (int) (WORLD.getWidth() * sc), dh = (int) (WORLD.getHeight() * sc);
                c.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                c.drawImage(WORLD, (w - dw) / 2, (h - dh) / 2, dw, dh, null);
                // Overlay runs from alpha 150 at the top-left to alpha 45 at the bottom-right, so
                // the picture is darkest behind the header and left column.
                c.setPaint(new GradientPaint(0, 0, new Color(3, 10, 17, 150), w, h, new Color(3, 10, 17, 45)));
                c.fillRect(0, 0, w, h);
                c.dispose();
            }
            g.drawImage(cache, 0, 0, null);
        }
    }

    // Rectangle with its four corners cut off diagonally by `cut` pixels
    static Shape shape(int w, int h, int cut) {
        // Vertices go clockwise from the top edge; for w=100, h=40, cut=9 they are (9,0), (91,0),
        // (100,9), (100,31), (91,40), (9,40), (0,31) and (0,9). A cut above half of w or h makes
        // the edges cross.
        return new Polygon(new int[]{cut, w - cut, w, w, w - cut, cut, 0, 0},
                new int[]{0, 0, cut, h - cut, h, h, h - cut, cut}, 8);
    }

    /**
     * Transparent so the parent paints behind it; the EmptyBorder gives 20 px top and bottom and
     * 22 px side padding inside the drawn outline.
     */
    static class Card extends JPanel {
        Card() {
            setOpaque(false);
            setBorder(new EmptyBorder(20, 22, 20, 22));
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Works on a copy, so antialiasing and paint changes don't leak into
            // super.paintComponent or the children; because the panel is not opaque, super does
            // not fill over this shape.
            Graphics2D c = (Graphics2D) g.create();
            c.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // One pixel is taken off each size so the outline stroke on the far edges still falls
            // inside the component.
            Shape s = shape(getWidth() - 1, getHeight() - 1, 9);
            c.setPaint(new GradientPaint(0, 0, new Color(31, 45, 63, 240), getWidth(), getHeight(), CARD));
            c.fill(s);
            c.setColor(LINE);
            c.draw(s);
            c.setColor(new Color(145, 173, 190, 50));
            // Faint highlight 2 px below the top, inset 12 px so it starts past the 9 px corner
            // cut.
            c.drawLine(12, 2, getWidth() - 12, 2);
            c.dispose();
            super.paintComponent(g);
        }
    }

    /**
     * View for the centre scroll pane: it always takes the viewport's width, so it never scrolls
     * sideways, and it only scrolls vertically when the viewport is shorter than its preferred
     * height.
     */
    static class ResponsiveColumn extends JPanel implements Scrollable {
        ResponsiveColumn() {
            super(new BorderLayout(0, 16));
            setOpaque(false);
        }

        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        /**
         * 18 px per wheel or arrow step, matching the unit increment set on the styled scroll
         * bars.
         */
        public int getScrollableUnitIncrement(Rectangle v, int o, int d) {
            return 18;
        }

        public int getScrollableBlockIncrement(Rectangle v, int o, int d) {
            // A page step keeps 30 px of overlap with the previous view, with a floor of 40; a 500
            // px viewport pages by 470, a 50 px one by 40.
            return Math.max(40, v.height - 30);
        }

        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        public boolean getScrollableTracksViewportHeight() {
            // Inside a JScrollPane the parent is the viewport; with no parent yet, it tracks the
            // height so no scroll bar is asked for.
            return getParent() == null || getParent().getHeight() >= getPreferredSize().height;
        }
    }

    /**
     * Paints the background, outline and focus ring itself, then lets BasicButtonUI draw the text
     * and icon on top; primary picks the green palette.
     */
    static class GameButtonUI extends BasicButtonUI {
        final boolean primary;

        GameButtonUI(boolean primary) {
            this.primary = primary;
        }

        @Override
        public void paint(Graphics g, JComponent c) {
            AbstractButton b = (AbstractButton) c;
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Rollover only changes because button() turns rollover on for every button that gets
            // this UI.
            boolean en = b.isEnabled(), pressed = b.getModel().isPressed(), hover = b.getModel().isRollover();
            Color top = primary ? new Color(27, 218, 151) : new Color(57, 78, 103);
            Color bottom = primary ? new Color(0, 142, 105) : new Color(30, 46, 65);
            // Disabled colors replace both palettes and ignore hover; a press then swaps the two
            // gradient ends whichever colors were chosen, which gives the pushed-in look.
            if (!en) {
                top = new Color(49, 66, 71);
                bottom = new Color(30, 43, 51);
            } else if (hover) top = top.brighter();
            if (pressed) {
                Color x = top;
                top = bottom;
                bottom = x;
            }
            Shape s = shape(c.getWidth() - 1, c.getHeight() - 1, 6);
            g2.setPaint(new GradientPaint(0, 0, top, 0, c.getHeight(), bottom));
            g2.fill(s);
            g2.setColor(primary && en ? new Color(117, 255, 185) : LINE);
            g2.draw(s);
            g2.setColor(new Color(255, 255, 255, en ? 65 : 20));
            g2.drawLine(8, 2, c.getWidth() - 8, 2);
            // button() turns off the default focus painting, so this inner rectangle is the only
            // focus mark; it is inset 6 px, and 13 = 2 * 6 + 1 for the stroke.
            if (b.hasFocus()) {
                g2.setColor(TEXT);
                g2.setStroke(new BasicStroke(1));
                g2.drawRect(6, 6, c.getWidth() - 13, c.getHeight() - 13);
            }
            g2.dispose();
            // Called after the custom background so the label lands on top; content area filling
            // is off, so super adds no fill of its own.
            super.paint(g, c);
        }
    }

    static JLabel label(String s, int size, Color c) {
        JLabel l = new JLabel(s);
        l.setForeground(c);
        l.setFont(font(size, false));
        return l;
    }

    /**
     * The size passed to label is overridden straight away by the monospaced bold 15 font.
     */
    static JLabel heading(String s) {
        JLabel h = label(s, 14, TEXT);
        h.setFont(new Font("Monospaced", Font.BOLD, 15));
        return h;
    }

    /**
     * p picks the primary style, with dark text on green; the EmptyBorder replaces the
     * look-and-feel border, so the padding alone sets the button's size.
     */
    static void button(JButton b, boolean p) {
        b.setUI(new GameButtonUI(p));
        b.setContentAreaFilled(false);
        b.setOpaque(false);
        b.setRolloverEnabled(true);
        b.setFont(font(13, true));
        b.setForeground(p ? new Color(3, 31, 24) : TEXT);
        b.setFocusPainted(false);
        b.setBorder(new EmptyBorder(12, 14, 12, 14));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    /**
     * Vertical BoxLayout panel; children are added through add so their alignment and height are
     * set alike.
     */
    static JPanel column() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        return p;
    }

    /**
     * BoxLayout offsets children whose X alignments differ, so every child is set to the left.
     * Fields, combos, buttons and spinners are capped at 44 px high so extra height does not
     * stretch them, while width stays unlimited to fill the column. A gap of 0 adds no strut.
     */
    static void add(JPanel p, JComponent c, int gap) {
        c.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        if (c instanceof JTextField || c instanceof JComboBox || c instanceof JButton || c instanceof JSpinner) c.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        p.add(c);
        if (gap > 0) p.add(Box.createVerticalStrut(gap));
    }

    /**
     * Dark field, light text and accent caret; the compound border pairs a 1 px outline with inner
     * padding.
     */
    static void input(JTextField t) {
        t.setBackground(FIELD);
        t.setForeground(TEXT);
        t.setCaretColor(ACCENT);
        t.setFont(font(14, false));
        t.setBorder(new CompoundBorder(new LineBorder(LINE), new EmptyBorder(10, 12, 10, 12)));
    }

    /**
     * Narrows the vertical bar to 9 px. The arrow buttons are replaced with zero-size, unfocusable
     * ones, so the track runs the full height. The anonymous UI reads b for its enabled state.
     */
    static void styleScroll(JScrollPane p) {
        JScrollBar b = p.getVerticalScrollBar();
        b.setOpaque(false);
        b.setPreferredSize(new Dimension(9, 0));
        b.setUnitIncrement(18);
        b.setUI(new BasicScrollBarUI() {
            @Override
            protected JButton createDecreaseButton(int o) {
                return hiddenButton();
            }

            @Override
            protected JButton createIncreaseButton(int o) {
                return hiddenButton();
            }

            JButton hiddenButton() {
                JButton z = new JButton();
                z.setPreferredSize(new Dimension(0, 0));
                z.setMinimumSize(new Dimension(0, 0));
                z.setMaximumSize(new Dimension(0, 0));
                z.setFocusable(false);
                return z;
            }

            @Override
            protected Dimension getMinimumThumbSize() {
                // The thumb is never shorter than 34 px, even for very long content.
                return new Dimension(7, 34);
            }

            @Override
            protected void paintTrack(Graphics g, JComponent c, Rectangle r) {
                g.setColor(new Color(18, 29, 40));
                // The track is only a 5 px strip, offset 2 px inside the 9 px bar.
                g.fillRoundRect(r.x + 2, r.y, 5, r.height, 5, 5);
            }

            @Override
            protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
                // No thumb is drawn when the content fits (empty rectangle) or the bar is
                // disabled.
                if (r.isEmpty() || !b.isEnabled()) return;
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Color priority: while dragging the accent, then the hover color, then the idle
                // color; isDragging is BasicScrollBarUI's own field.
                g2.setColor(isDragging ? ACCENT : isThumbRollover() ? new Color(107, 167, 163) : new Color(69, 105, 119));
                g2.fillRoundRect(r.x + 1, r.y + 2, 7, Math.max(0, r.height - 4), 7, 7);
                g2.dispose();
            }
        });
    }

    /**
     * Pane and viewport are both transparent so the backdrop stays visible; horizontal scrolling
     * is switched off, and the unit increment repeats the 18 px from styleScroll.
     */
    static JScrollPane scrolling(JComponent c) {
        JScrollPane sp = new JScrollPane(c);
        sp.setOpaque(false);
        sp.getViewport().setOpaque(false);
        sp.setBorder(null);
        styleScroll(sp);
        sp.getVerticalScrollBar().setUnitIncrement(18);
        sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        return sp;
    }

    static String esc(Object s) {
        // & must be replaced first, or the & inside the &lt; and &gt; added later would be escaped
        // again. A null argument becomes the text "null".
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Works on copies: the spinner and the text field start from the launcher's values and change
     * nothing until OK. SpinnerNumberModel throws when the current memory value lies outside 3 to
     * 16.
     */
    static void settings(FriendsLauncher o) {
        JPanel p = new JPanel(new GridLayout(0, 1, 0, 9));
        JSpinner ram = new JSpinner(new SpinnerNumberModel(((Number) o.memory.getValue()).intValue(), 3, 16, 1));
        JTextField addr = new JTextField(o.address.getText(), 30);
        p.add(new JLabel("Память Minecraft, ГБ"));
        p.add(ram);
        p.add(new JLabel("Адрес Friends launcher"));
        p.add(addr);
        JButton open = new JButton("Открыть папку выбранной сборки");
        button(open, false);
        // This button acts at once, inside the open dialog, without waiting for OK.
        open.addActionListener(e -> o.openSelectedPackFolder());
        p.add(open);
        p.add(new JLabel("Настройки сохраняются для следующего запуска."));
        // Modal; Cancel or closing the dialog discards both edits.
        if (JOptionPane.showConfirmDialog(o.frame, p, "Настройки лаунчера", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            // The stripped address is written before validateAddress, and old restores it if
            // anything in the try throws. Memory is set only after validation passes; if
            // savePreferences itself throws, the new memory value stays while the address reverts.
            String old = o.address.getText();
            o.address.setText(addr.getText().strip());
            try {
                o.validateAddress();
                o.memory.setValue(ram.getValue());
                o.savePreferences(false);
            } catch (Exception ex) {
                o.address.setText(old);
                JOptionPane.showMessageDialog(o.frame, ex.getMessage(), "Проверь адрес", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Needed because pack data arrives as untyped Map objects and is cast below.
     */
    @SuppressWarnings("unchecked")
    static void build(FriendsLauncher o) {
        // The window opens at 1240x900 and is centred on screen, can't shrink below 980x720, and
        // closing it exits the JVM.
        o.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        o.frame.setSize(1240, 900);
        o.frame.setMinimumSize(new Dimension(980, 720));
        o.frame.setLocationRelativeTo(null);
        if (ICON != null) o.frame.setIconImage(ICON);
        Backdrop root = new Backdrop();
        root.setBorder(new EmptyBorder(26, 30, 26, 30));
        // Root BorderLayout with 22 and 20 px gaps holds the header in NORTH, the left scroll in
        // WEST and the centre scroll in CENTER.
        o.frame.setContentPane(root);
        JPanel head = new JPanel(new BorderLayout(18, 0));
        head.setOpaque(false);
        // The icon is scaled once to 62x62 for the header.
        if (ICON != null) head.add(new JLabel(new ImageIcon(ICON.getScaledInstance(62, 62, Image.SCALE_SMOOTH))), BorderLayout.WEST);
        JPanel titles = column();
        JLabel title = label("<html>FRIENDS <font color='#55f09c'>LAUNCHER</font></html>", 30, TEXT);
        title.setFont(new Font("Monospaced", Font.BOLD, 30));
        add(titles, title, 5);
        add(titles, label("Твоя компания. Ваш мир. Все моды на месте.    •    " + LauncherUpdater.VERSION, 12, new Color(220, 230, 232)), 0);
        head.add(titles, BorderLayout.CENTER);
        JButton settings = new JButton("⚙  Настройки");
        button(settings, false);
        settings.addActionListener(e -> settings(o));
        head.add(settings, BorderLayout.EAST);
        root.add(head, BorderLayout.NORTH);
        JPanel left = column();
        // Fixed preferred width for the left column; its scroll pane below is 332 wide, leaving
        // room beside it for the 9 px bar.
        left.setPreferredSize(new Dimension(315, 600));
        Card account = new Card();
        account.setLayout(new BorderLayout());
        JPanel accountColumn = column();
        add(accountColumn, heading("АККАУНТ"), 18);
        add(accountColumn, label("Ник Minecraft", 12, MUTED), 6);
        input(o.name);
        add(accountColumn, o.name, 13);
        add(accountColumn, label("Пароль", 12, MUTED), 6);
        input(o.password);
        JPanel passwordRow = new JPanel(new BorderLayout(4, 0));
        passwordRow.setOpaque(false);
        passwordRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        passwordRow.add(o.password, BorderLayout.CENTER);
        JButton show = new JButton("Показать");
        button(show, false);
        show.setFont(font(10, false));
        show.setBorder(new EmptyBorder(4, 8, 4, 8));
        // The original echo character is captured before any toggle, so hiding restores exactly
        // it; echo 0 shows plain text.
        char defaultEcho = o.password.getEchoChar();
        show.addActionListener(e -> {
            // A non-zero echo means the password is masked now, so this click reveals it and
            // relabels the button to hide.
            boolean shown = o.password.getEchoChar() != 0;
            o.password.setEchoChar(shown ? '\0' : defaultEcho);
            show.setText(shown ? "Скрыть" : "Показать");
        });
        passwordRow.add(show, BorderLayout.EAST);
        add(accountColumn, passwordRow, 10);
        o.remember.setOpaque(false);
        o.remember.setForeground(TEXT);
        o.remember.setFont(font(12, false));
        add(accountColumn, o.remember, 12);
        button(o.login, true);
        add(accountColumn, o.login, 9);
        button(o.register, false);
        o.register.setText("Личный кабинет / регистрация");
        o.register.setFont(font(11, false));
        add(accountColumn, o.register, 7);
        button(o.launcherUpdate, false);
        o.launcherUpdate.setText("Обновить лаунчер · " + LauncherUpdater.VERSION);
        o.launcherUpdate.setFont(font(11, false));
        add(accountColumn, o.launcherUpdate, 0);
        account.add(accountColumn);
        // The height cap is computed now, after all children are in, so BoxLayout won't stretch
        // the card; later changes to its content don't update the cap.
        account.setMaximumSize(new Dimension(Integer.MAX_VALUE, account.getPreferredSize().height));
        add(left, account, 16);
        Card game = new Card();
        game.setLayout(new BorderLayout());
        JPanel gameColumn = column();
        add(gameColumn, heading("ПАМЯТЬ ДЛЯ ИГРЫ"), 10);
        o.memory.setFont(font(14, false));
        o.memory.setBorder(new LineBorder(LINE));
        // The spinner's inner text field gets the same field styling; the cast relies on the
        // spinner using a DefaultEditor subclass.
        input(((JSpinner.DefaultEditor) o.memory.getEditor()).getTextField());
        add(gameColumn, o.memory, 6);
        add(gameColumn, label("ГБ · сохраняется автоматически", 11, MUTED), 18);
        add(gameColumn, heading("АДРЕС СЕРВИСА"), 9);
        input(o.address);
        o.address.setFont(font(10, false));
        add(gameColumn, o.address, 8);
        add(gameColumn, label(LauncherPlatform.CURRENT.credentialLabel(), 10, MUTED), 0);
        game.add(gameColumn);
        // The memory and address card is capped at 280 px, so spare height in the left column
        // stays empty below it.
        game.setMaximumSize(new Dimension(Integer.MAX_VALUE, 280));
        add(left, game, 0);
        JScrollPane leftScroll = scrolling(left);
        leftScroll.setPreferredSize(new Dimension(332, 600));
        root.add(leftScroll, BorderLayout.WEST);
        // ResponsiveColumn holds the hero card in NORTH, the status and decoration in CENTER and
        // the log in SOUTH.
        JPanel center = new ResponsiveColumn();
        center.setOpaque(false);
        Card hero = new Card();
        hero.setLayout(new BorderLayout(0, 18));
        JPanel top = column();
        add(top, heading("НАША СБОРКА"), 14);
        o.packs.setBorder(new LineBorder(LINE));
        o.packs.setFont(font(13, false));
        o.packs.setBackground(FIELD);
        o.packs.setForeground(TEXT);
        o.packs.setPreferredSize(new Dimension(300, 46));
        add(top, o.packs, 10);
        add(top, label("Моды проверяются перед запуском. Личные карты сохранены.", 11, MUTED), 12);
        JLabel packInfo = label("Версия Minecraft и загрузчик появятся после входа.", 11, MUTED);
        add(top, packInfo, 0);
        hero.add(top, BorderLayout.NORTH);
        // Only the latest selection may update the label; older requests are ignored
        AtomicInteger packInfoRequest = new AtomicInteger();
        // The counter is bumped before the early return, so a selection made while packs load, or
        // with an invalid index, still voids any fetch in flight. The release is shown at once,
        // then a worker fetches details for the pack id. For example, select A (request 1) and
        // then B (request 2): when A's worker finishes, 1 != 2 and its result is dropped.
        o.packs.addActionListener(e -> {
            int selected = o.packs.getSelectedIndex();
            int request = packInfoRequest.incrementAndGet();
            // The index is checked against available, because the combo and the list can differ in
            // size while loadingPacks is set.
            if (o.loadingPacks || selected < 0 || selected >= o.available.size()) return;
            Map<String, Object> pack = (Map<String, Object>) o.available.get(selected);
            packInfo.setText("Выпуск: " + pack.get("version"));
            packInfo.setToolTipText(String.valueOf(pack.get("version")));
            new SwingWorker<String, Void>() {
                protected String doInBackground() throws Exception {
                    // Runs off the event thread; the label text is built from two entries of the
                    // response map.
                    Map<String, Object> m = (Map<String, Object>) o.request("/api/packs/" + pack.get("id"), null);
                    return "Minecraft " + m.get("minecraft") + "   ·   " + m.get("loader");
                }

                protected void done() {
                    // done runs on the event thread, so the label can be touched here once the
                    // request is confirmed as the latest.
                    if (request != packInfoRequest.get()) return;
                    try {
                        packInfo.setText(get());
                    } catch (Exception ex) {
                        packInfo.setText("Версия: сведения временно недоступны");
                    }
                }
            }.execute();
        });
        // Update and play share one row in two equal cells with a 14 px gap.
        JPanel actions = new JPanel(new GridLayout(1, 2, 14, 0));
        actions.setOpaque(false);
        button(o.update, false);
        o.update.setText("Проверить сборку");
        button(o.play, true);
        o.play.setText("▶  Играть");
        o.play.setFont(font(24, true));
        o.play.setForeground(Color.WHITE);
        o.play.setPreferredSize(new Dimension(220, 68));
        actions.add(o.update);
        actions.add(o.play);
        hero.add(actions, BorderLayout.SOUTH);
        center.add(hero, BorderLayout.NORTH);
        // Holds the status card at the top, with the decorative text filling the space below it.
        JPanel stage = new JPanel(new BorderLayout(0, 14));
        stage.setOpaque(false);
        Card status = new Card();
        status.setLayout(new BorderLayout());
        JPanel statusColumn = column();
        add(statusColumn, heading("СТАТУС ИГРЫ"), 12);
        o.stage.setForeground(TEXT);
        o.stage.setFont(font(16, true));
        add(statusColumn, o.stage, 10);
        // The progress bar shows no text and is pinned at 16 px high so the column can't stretch
        // it.
        o.progress.setStringPainted(false);
        o.progress.setForeground(ACCENT);
        o.progress.setBackground(FIELD);
        o.progress.setBorder(new LineBorder(LINE));
        o.progress.setPreferredSize(new Dimension(200, 16));
        o.progress.setMaximumSize(new Dimension(Integer.MAX_VALUE, 16));
        add(statusColumn, o.progress, 10);
        o.detail.setForeground(MUTED);
        o.detail.setFont(font(11, false));
        // The detail line is capped at 24 px so long text doesn't grow the status card.
        o.detail.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));
        add(statusColumn, o.detail, 7);
        o.metrics.setForeground(ACCENT);
        o.metrics.setFont(font(12, false));
        add(statusColumn, o.metrics, 0);
        status.add(statusColumn);
        stage.add(status, BorderLayout.NORTH);
        JPanel visual = new JPanel(new BorderLayout());
        visual.setOpaque(false);
        JPanel copy = column();
        copy.setBorder(new EmptyBorder(22, 24, 14, 12));
        JLabel main = label("<html>ТВОИ МИРЫ<br><font color='#55f09c'>БЛИЖЕ</font></html>", 30, TEXT);
        main.setFont(new Font("Monospaced", Font.BOLD, 30));
        add(copy, main, 8);
        add(copy, label("Друзья. Моды. Приключения.", 14, TEXT), 4);
        add(copy, label("Всё в одном месте.", 13, TEXT), 0);
        visual.add(copy, BorderLayout.SOUTH);
        stage.add(visual, BorderLayout.CENTER);
        center.add(stage, BorderLayout.CENTER);
        Card log = new Card();
        log.setLayout(new BorderLayout(0, 8));
        log.setBorder(new EmptyBorder(10, 16, 12, 16));
        JPanel logHead = new JPanel(new BorderLayout(12, 0));
        logHead.setOpaque(false);
        JButton toggle = new JButton("▸  Журнал запуска");
        button(toggle, false);
        button(o.open, false);
        o.open.setText("Открыть папку сборки");
        o.open.setFont(font(11, false));
        logHead.add(toggle, BorderLayout.WEST);
        logHead.add(o.open, BorderLayout.EAST);
        log.add(logHead, BorderLayout.NORTH);
        o.log.setBackground(FIELD);
        o.log.setForeground(MUTED);
        o.log.setFont(new Font("Monospaced", Font.PLAIN, 11));
        o.log.setEditable(false);
        // Word wrapping keeps long log lines inside the pane, with no horizontal scrolling.
        o.log.setLineWrap(true);
        o.log.setWrapStyleWord(true);
        o.log.setBorder(new EmptyBorder(10, 12, 10, 12));
        JScrollPane logScroll = new JScrollPane(o.log);
        styleScroll(logScroll);
        logScroll.setBorder(new LineBorder(LINE));
        logScroll.setPreferredSize(new Dimension(200, 145));
        // The log starts collapsed; toggle swaps it with visual.
        logScroll.setVisible(false);
        log.add(logScroll);
        // The log replaces the decorative text while it is shown
        toggle.addActionListener(e -> {
            // Visibility changes alter preferred sizes, so the centre is revalidated to lay out
            // again and then repainted.
            boolean open = !logScroll.isVisible();
            visual.setVisible(!open);
            logScroll.setVisible(open);
            toggle.setText((open ? "▾" : "▸") + "  Журнал запуска");
            center.revalidate();
            center.repaint();
        });
        center.add(log, BorderLayout.SOUTH);
        // The centre column is wrapped so it scrolls vertically when the window is short.
        root.add(scrolling(center), BorderLayout.CENTER);
        // Shown last, so the first layout already contains every component and style.
        o.frame.setVisible(true);
    }
}
