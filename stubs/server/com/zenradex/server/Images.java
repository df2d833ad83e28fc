/*
 * Stand-in server (not part of the app): draws the PNG images the server hands out
 * (avatars, course and achievement icons, lesson pictures, course certificates) with java.awt.
 */
package com.zenradex.server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.imageio.ImageIO;

final class Images {
    private static final Color[] PALETTE = {new Color(0x1E88E5), new Color(0x43A047), new Color(0xF4511E),
            new Color(0x8E24AA), new Color(0x00897B), new Color(0xFDD835)};

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private Images() {
    }

    /** Re-encodes an uploaded picture as PNG; null when the bytes are not an image. */
    static byte[] toPng(byte[] data) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        return image == null ? null : png(image);
    }

    static byte[] avatar(String name, int id) throws IOException {
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = start(image);
        g.setColor(PALETTE[Math.abs(id) % PALETTE.length]);
        g.fillOval(0, 0, 128, 128);
        StringBuilder initials = new StringBuilder();
        for (String part : name.trim().split("\\s+"))
            if (!part.isEmpty() && initials.length() < 2)
                initials.append(Character.toUpperCase(part.charAt(0)));
        g.setColor(Color.WHITE);
        center(g, initials.toString(), new Font(Font.SANS_SERIF, Font.BOLD, 52), 128, 64);
        return png(image);
    }

    static byte[] badge(String text, String color, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = start(image);
        g.setColor(parse(color, PALETTE[Math.abs(text.hashCode()) % PALETTE.length]));
        g.fillRoundRect(0, 0, size, size, size / 4, size / 4);
        g.setColor(Color.WHITE);
        String label = text.length() > 6 ? text.substring(0, 6) : text;
        center(g, label, new Font(Font.SANS_SERIF, Font.BOLD, size / 4), size, size / 2);
        return png(image);
    }

    static byte[] picture(String caption, String color) throws IOException {
        BufferedImage image = new BufferedImage(480, 270, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = start(image);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 480, 270);
        g.setColor(parse(color, PALETTE[0]));
        g.setStroke(new BasicStroke(6));
        g.drawRoundRect(12, 12, 456, 246, 24, 24);
        center(g, caption, new Font(Font.MONOSPACED, Font.BOLD, 26), 480, 135);
        return png(image);
    }

    static byte[] certificate(String name, String course, Date date) throws IOException {
        BufferedImage image = new BufferedImage(1200, 850, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = start(image);
        g.setColor(new Color(0xFFFDF5));
        g.fillRect(0, 0, 1200, 850);
        g.setColor(new Color(0x1E88E5));
        g.setStroke(new BasicStroke(14));
        g.drawRect(30, 30, 1140, 790);
        g.setColor(new Color(0x263238));
        center(g, "Certificate of Completion", new Font(Font.SERIF, Font.BOLD, 64), 1200, 200);
        center(g, "This certifies that", new Font(Font.SERIF, Font.PLAIN, 32), 1200, 320);
        center(g, name, new Font(Font.SERIF, Font.BOLD, 56), 1200, 410);
        center(g, "has completed the " + course + " course", new Font(Font.SERIF, Font.PLAIN, 32), 1200, 500);
        center(g, "Zenradex, " + new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH).format(date),
                new Font(Font.SERIF, Font.ITALIC, 28), 1200, 680);
        return png(image);
    }

    private static Graphics2D start(BufferedImage image) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    private static void center(Graphics2D g, String text, Font font, int width, int middleY) {
        g.setFont(font);
        FontMetrics metrics = g.getFontMetrics();
        g.drawString(text, (width - metrics.stringWidth(text)) / 2, middleY + (metrics.getAscent() - metrics.getDescent()) / 2);
    }

    private static Color parse(String color, Color fallback) {
        try {
            return color == null || color.isEmpty() ? fallback : Color.decode(color);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
