/*
 * Maps the JVM's OS name and architecture onto the tokens used in game manifests, then uses them
 * to decide which rules, libraries and native files apply. CURRENT is built once from system
 * properties, and other code asks it for the java binary name, the legacy game directory and
 * credential wording.
 */
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class LauncherPlatform {
    static final LauncherPlatform CURRENT = new LauncherPlatform(System.getProperty("os.name"), System.getProperty("os.arch"), System.getProperty("os.version"));
    final String os, arch, version;
    LauncherPlatform(String name, String architecture, String osVersion) {
        String s = name.toLowerCase(Locale.ROOT);
        // Example: "Mac OS X" becomes osx, "Windows 11" becomes windows, "Linux" becomes linux;
        // any other name becomes unsupported.
        os = s.contains("mac") || s.contains("darwin") ? "osx" : s.startsWith("windows") ? "windows" : s.contains("linux") ? "linux" : "unsupported";
        arch = Set.of("aarch64", "arm64").contains(architecture) ? "arm64" : Set.of("amd64", "x86_64", "x64").contains(architecture) ? "x64" : "unsupported";
        version = osVersion;
    }
    boolean mac() { return os.equals("osx"); }
    boolean windows() { return os.equals("windows"); }
    String javaBinary() { return windows() ? "java.exe" : "java"; }
    Path legacy(Path dataDir) {
        String app = System.getenv("APPDATA");
        // The legacy directory is used only on Windows with APPDATA set and the
        // friends.freshRuntime property not true; otherwise a no-legacy path under dataDir is
        // returned.
        return windows() && app != null && !Boolean.getBoolean("friends.freshRuntime") ? Path.of(app, ".tlauncher/legacy/Minecraft/game").toAbsolutePath() : dataDir.resolve("no-legacy");
    }
    // Evaluates Minecraft manifest rules: the last matching rule decides; no rules means allowed.
    boolean allowed(Object value) {
        List<?> rules = MinecraftGame.list(value);
        // With rules present everything starts denied, so only a matching allow rule can permit
        // the entry.
        boolean allowed = rules.isEmpty();
        for (Object o : rules) {
            Map<?,?> rule = MinecraftGame.map(o), osRule = MinecraftGame.map(rule.containsKey("os") ? rule.get("os") : Map.of());
            if (osRule.containsKey("name") && !os.equals(osRule.get("name"))) continue;
            if (osRule.containsKey("arch")) {
                String pattern = MinecraftGame.str(osRule.get("arch"));
                // The pattern is tried against both common spellings of the current architecture,
                // x86_64 and amd64 for x64, aarch64 and arm64 for arm64, so either naming in a
                // manifest matches.
                if (!Pattern.matches(pattern, arch.equals("arm64") ? "aarch64" : "x86_64") && !Pattern.matches(pattern, arch.equals("arm64") ? "arm64" : "amd64")) continue;
            }
            // Any rule carrying features is always skipped, so such rules never change the result.
            if (osRule.containsKey("version") && !Pattern.compile(MinecraftGame.str(osRule.get("version"))).matcher(version).find() || rule.containsKey("features")) continue;
            allowed = "allow".equals(rule.get("action"));
        }
        return allowed;
    }
    boolean library(Map<?, ?> library) {
        if (!allowed(library.get("rules"))) return false;
        String n = MinecraftGame.str(library.get("name"));
        int i = n.indexOf(":natives-");
        if (i < 0) return true;
        String classifier = n.substring(i + 1);
        // Example: on Apple silicon the suffix must be natives-macos-arm64 or natives-osx-arm64;
        // on x64 Linux it must be natives-linux.
        return classifier.equals("natives-" + (mac() ? "macos" : os) + (arch.equals("arm64") ? "-arm64" : "")) || mac() && classifier.equals("natives-osx" + (arch.equals("arm64") ? "-arm64" : ""));
    }
    /**
     * Only the extension is checked, case-insensitively; any OS other than Windows or macOS,
     * including unsupported, expects .so.
     */
    boolean nativeFile(String n) { String l=n.toLowerCase(Locale.ROOT); return windows() ? l.endsWith(".dll") : mac() ? l.endsWith(".dylib") || l.endsWith(".jnilib") : l.endsWith(".so"); }
    String credentialLabel() { return mac() ? "Пароль сохраняется в Связке ключей macOS" : "Пароль защищён учётной записью Windows"; }
}
