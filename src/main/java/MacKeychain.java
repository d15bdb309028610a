/*
 * Stores, reads and deletes one launcher password per account id in the macOS keychain by running
 * the system `security` tool as a child process. Each item is filed under the service "Friends
 * launcher" and an account name derived by `account`, so `store`, `load` and `delete` always
 * address the same entry for a given id. The password is kept Base64-encoded, so `store` and
 * `load` must stay symmetric. Each call waits a bounded time for the tool and turns a timeout or a
 * refusal into an IOException.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;

final class MacKeychain {
    /**
     * The account name is "friends-" plus the lowercase hex SHA-256 of the UTF-8 id, always 72
     * characters, so the raw id never appears in the keychain.
     */
    static String account(String id) throws Exception {
        return "friends-" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(id.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The interactive command line ends at '\n', so a control character inside a value could split
     * or end the command; such values are rejected rather than escaped. For example, a"b\c becomes
     * "a\"b\\c".
     */
    static String quote(String value) {
        if (value.chars().anyMatch(c -> c < 0x20 || c == 0x7F))
            throw new IllegalArgumentException("Недопустимый символ Связки ключей");
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    static void store(String id, char[] password) throws Exception {
        // Base64 keeps the value to letters, digits, '+', '/' and '=', so no escaping can alter
        // it. For example, "pw" is stored as "cHc=".
        String encoded = Base64.getEncoder().encodeToString(new String(password).getBytes(StandardCharsets.UTF_8));
        String command = "add-generic-password -U -s " + quote("Friends launcher") + " -a "
                + quote(account(id)) + " -w " + quote(encoded) + '\n';
        // The command goes through stdin so the password never appears in the process arguments.
        Process process = new ProcessBuilder("/usr/bin/security", "-i", "-q")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Closing stdin ends the input of `security -i`, so it exits after this one command;
        // without the close, waitFor would run into its timeout.
        try (OutputStream out = process.getOutputStream()) {
            out.write(command.getBytes(StandardCharsets.UTF_8));
        }
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException("Связка ключей не ответила. Пароль не сохранён.");
        }
        if (process.exitValue() != 0)
            throw new IOException("macOS не разрешила сохранить пароль в Связке ключей");
    }

    static char[] load(String id) throws Exception {
        Process process = new ProcessBuilder("/usr/bin/security", "find-generic-password",
                "-s", "Friends launcher", "-a", account(id), "-w").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException("Связка ключей не ответила. Введи пароль заново.");
        }
        byte[] raw = process.getInputStream().readAllBytes();
        // A non-zero exit, such as when no item exists, yields an empty array rather than an
        // exception.
        if (process.exitValue() != 0) return new char[0];
        try {
            // strip removes the newline that `-w` prints after the value before Base64 decoding.
            return new String(Base64.getDecoder().decode(new String(raw, StandardCharsets.UTF_8).strip()),
                    StandardCharsets.UTF_8).toCharArray();
        } finally { Arrays.fill(raw, (byte) 0); }
    }

    static void delete(String id) throws IOException {
        try {
            Process p = new ProcessBuilder("/usr/bin/security", "delete-generic-password",
                    "-s", "Friends launcher", "-a", account(id)).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            if (!p.waitFor(30, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IOException("Не удалось удалить пароль из Связки ключей");
            }
            // Exit code 44 means there was no stored item, which is fine here.
            if (p.exitValue() != 0 && p.exitValue() != 44)
                throw new IOException("macOS не разрешила удалить сохранённый пароль");
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException(e); }
        catch (IOException e) { throw e; } catch (Exception e) { throw new IOException(e); }
    }
}
