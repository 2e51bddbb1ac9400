/*
 * Turns a server close reason into a client-side outage and formats the message shown while the
 * app is disconnected. A reason of the form "iris:pause:<seconds>" or "iris:update:<seconds>"
 * becomes a planned outage with that start time. Any other reason becomes an unplanned outage that
 * starts at the fallback time or now. text() picks a line by kind and appends how long the server
 * has been down.
 */
package ru.valrotra.mobile;

/** Client-side interpretation of server close reasons. */
final class Outage {
    static final String OFFLINE = "В данный момент сервер отключен. Приносим свои извинения!";

    private final String kind;
    private final long since;

    private Outage(String kind, long since) {
        this.kind = kind;
        this.since = since;
    }
    /**
     * Epoch seconds, the same unit as the start time parsed from a close reason.
     */
    static long now() { return System.currentTimeMillis() / 1000; }

    static Outage fromClose(String reason, long fallback) {
        if (reason != null) {
            // A limit of 3 keeps any later colons in the third part, so "iris:pause:12:3" leaves
            // "12:3", which fails to parse and falls back.
            String[] parts = reason.split(":", 3);
            if (parts.length == 3
                && "iris".equals(parts[0])
                && ("pause".equals(parts[1]) || "update".equals(parts[1])))
                try {
                    long started = Long.parseLong(parts[2]);
                    if (started > 0) return new Outage(parts[1], started);
                } catch (NumberFormatException ignored) {}
        }
        // A fallback of 0 means the outage is timed from this call.
        return new Outage("", fallback == 0 ? now() : fallback);
    }

    boolean planned() { return !kind.isEmpty(); }

    String text() {
        String line;
        switch (kind) {
            case "pause": line = "Сервер временно остановлен. Скоро Айрис снова заработает."; break;
            case "update":
                line = "Приносим свои извинения! Обновляем сервер Айрис. После обновления вы подключитесь автоматически.";
                break;
            default: line = OFFLINE;
        }
        return line + "\nСервер недоступен: " + duration() + "\nПодключаемся автоматически…";
    }

    /**
     * Clamped at zero, so a start time ahead of the local clock shows "0 с".
     */
    String duration() { return elapsed(Math.max(0, now() - since)); }

    /**
     * Larger units that come out zero are skipped, but seconds always print; 3725 gives "1 ч 2 мин
     * 5 с", and 3600 gives "1 ч 0 с".
     */
    static String elapsed(long seconds) {
        long[] units = {31_536_000, 86_400, 3_600, 60, 1};
        String[] labels = {"г.", "дн.", "ч", "мин", "с"};
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < units.length; i++) {
            long value = seconds / units[i];
            seconds %= units[i];
            if (value == 0 && units[i] != 1) continue;
            if (out.length() > 0) out.append(' ');
            out.append(value).append(' ').append(labels[i]);
        }
        return out.toString();
    }
}
