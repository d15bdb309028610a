/*
 * Checks that the launcher resolves the selected pack folder to profiles/<id> under a temporary
 * friends.home. It uses the saved selection first, then the combo box index mapped onto the
 * available list, and it requires an id containing ".." to be rejected with an IOException. It
 * runs as a JUnit test or as a standalone main.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public class PackFolderTest {
    @org.junit.jupiter.api.Test
    void passes() throws Exception { main(new String[0]); }

    public static void main(String[] args) throws Exception {
        Path root = Files.createTempDirectory("friends-folder-test");
        // Set before the launcher is created, so the expected folders below lie under this
        // temporary root.
        System.setProperty("friends.home", root.toString());
        FriendsLauncher launcher = new FriendsLauncher(false);
        launcher.settings.saveSelectedPack("friends-adventure");
        if (!launcher.selectedPackFolder().equals(root.resolve("profiles/friends-adventure")))
            throw new AssertionError("Saved selection");
        // The combo labels differ from the ids; index 0 maps to the first entry of available.
        launcher.available = List.of(Map.of("id", "fear-nightfall"), Map.of("id", "friends-adventure"));
        launcher.packs.addItem("Horror");
        launcher.packs.addItem("Adventure");
        launcher.packs.setSelectedIndex(0);
        if (!launcher.selectedPackFolder().equals(root.resolve("profiles/fear-nightfall")))
            throw new AssertionError("Current selection");
        launcher.packs.setSelectedIndex(1);
        if (!launcher.selectedPackFolder().equals(root.resolve("profiles/friends-adventure")))
            throw new AssertionError("Switch");
        launcher.available = List.of(Map.of("id", "../escape"));
        launcher.packs.setSelectedIndex(0);
        try {
            launcher.selectedPackFolder();
            throw new AssertionError("Unsafe ID accepted");
        } catch (IOException expected) {
            // The settings worker is shut down only once the invalid id has been rejected as
            // expected.
            launcher.settingsWorker.shutdown();
            System.out.println("PACK_FOLDER_PASS saved/current/switch/invalid");
        }
    }
}
