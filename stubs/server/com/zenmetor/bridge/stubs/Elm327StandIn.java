package com.zenmetor.bridge.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for an ELM327 OBD2 adapter (a device) on a car that speaks ISO 9141-2. Given the
 * adapter's side of a serial link (the commands it reads, the replies it writes), it answers as the
 * chip does: commands end with CR; echo, linefeeds and spaces are on until ATE0/ATL0/ATS0; ATZ
 * resets them; every reply ends with a blank line and the '>' prompt. Answers come from the
 * simulated car state below: 010D speed, 010C rpm, 0105 coolant, ATRV battery voltage, 03 stored
 * trouble codes (three per "43" line, padded with 0000); other mode 01 PIDs give NO DATA, anything
 * else "?".
 */
public final class Elm327StandIn {
    public volatile int speedKmh = 50;
    public volatile int rpm = 1726;
    public volatile int coolantC = 83;
    public volatile double batteryV = 12.6;
    /** Codes such as "P0133" or "C0123". */
    public final List<String> troubleCodes = new CopyOnWriteArrayList<>();

    private final InputStream commands;
    private final OutputStream replies;
    private boolean echo = true;
    private boolean linefeeds = true;
    private boolean spaces = true;
    private Thread thread;

    public Elm327StandIn(InputStream commands, OutputStream replies) {
        this.commands = commands;
        this.replies = replies;
    }

    public synchronized void start() {
        thread = new Thread(this::run, "elm327-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        if (thread != null) thread.interrupt();
        thread = null;
    }

    private void run() {
        StringBuilder line = new StringBuilder();
        try {
            int c;
            while ((c = commands.read()) >= 0 && !Thread.currentThread().isInterrupted()) {
                if (c == '\n') continue;
                if (c != '\r') {
                    line.append((char) c);
                    continue;
                }
                String echoed = echo ? line + eol() : "";
                String reply = answer(line.toString().replace(" ", "").toUpperCase(Locale.US));
                String text = echoed + reply + eol() + eol() + ">";
                line.setLength(0);
                replies.write(text.getBytes(StandardCharsets.US_ASCII));
                replies.flush();
            }
        } catch (IOException e) {
            // The link closed or the stand-in was stopped.
        }
    }

    private String eol() {
        return linefeeds ? "\r\n" : "\r";
    }

    private String answer(String cmd) {
        if (cmd.isEmpty()) return "";
        if (cmd.equals("ATZ")) {
            echo = true;
            linefeeds = true;
            spaces = true;
            return eol() + "ELM327 v1.5";
        }
        if (cmd.equals("ATRV")) return String.format(Locale.US, "%.1fV", batteryV);
        if (cmd.startsWith("ATE")) return setFlag(cmd, 0);
        if (cmd.startsWith("ATL")) return setFlag(cmd, 1);
        if (cmd.startsWith("ATS") && !cmd.startsWith("ATSP")) return setFlag(cmd, 2);
        if (cmd.startsWith("ATSP")) return "OK";
        if (!cmd.matches("[0-9A-F]+") || cmd.length() % 2 != 0) return "?";
        if (cmd.equals("03")) return storedCodes();
        if (cmd.equals("010D")) return frame(0x41, 0x0D, Math.max(0, Math.min(255, speedKmh)));
        if (cmd.equals("010C")) {
            int raw = Math.max(0, Math.min(0xFFFF, rpm * 4));
            return frame(0x41, 0x0C, raw >> 8, raw & 0xFF);
        }
        if (cmd.equals("0105")) return frame(0x41, 0x05, Math.max(0, Math.min(255, coolantC + 40)));
        return "NO DATA";
    }

    private String setFlag(String cmd, int which) {
        String value = cmd.substring(3);
        if (!value.equals("0") && !value.equals("1")) return "?";
        boolean on = value.equals("1");
        if (which == 0) echo = on;
        else if (which == 1) linefeeds = on;
        else spaces = on;
        return "OK";
    }

    private String storedCodes() {
        List<Integer> bytes = new ArrayList<>();
        for (String code : troubleCodes) {
            int kind = "PCBU".indexOf(Character.toUpperCase(code.charAt(0)));
            int value = Integer.parseInt(code.substring(1), 16);
            int word = (kind << 14) | value;
            bytes.add(word >> 8);
            bytes.add(word & 0xFF);
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        do {
            int[] frame = new int[7];
            frame[0] = 0x43;
            for (int k = 1; k < 7; k++) frame[k] = i < bytes.size() ? bytes.get(i++) : 0;
            if (out.length() > 0) out.append(eol());
            out.append(frame(frame));
        } while (i < bytes.size());
        return out.toString();
    }

    private String frame(int... bytes) {
        StringBuilder out = new StringBuilder();
        for (int b : bytes) {
            if (spaces && out.length() > 0) out.append(' ');
            out.append(String.format(Locale.US, "%02X", b));
        }
        return out.toString();
    }
}
