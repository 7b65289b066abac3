/*
 * The app as the tests and the start command run it: MyApp, with the stand-in backend started
 * first so that ApiClient and URLs point at it.
 */
package standin.backend;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.privevex.qruitend.MyApp;

import okhttp3.internal.platform.Platform;

import org.robolectric.Robolectric;

public class BackendApp extends MyApp {

    @Override
    public void onCreate() {
        Backend.start();
        startProviders();
        // On a device the runtime names itself Dalvik, and Retrofit then delivers replies on the
        // main thread. Robolectric runs on a plain JVM, so Retrofit is shown the device's name
        // while the app builds it; OkHttp keeps its JVM platform, picked just before.
        Platform.Companion.get();
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            super.onCreate();
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** Whether this class loader's "process" has started its providers. */
    private static boolean providersStarted;

    /**
     * Creates the manifest's content providers before the app starts, as the system does once
     * per process (their libraries keep process-wide state).
     */
    @SuppressWarnings("unchecked")
    private void startProviders() {
        if (providersStarted) return;
        providersStarted = true;
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo info : providers) {
                Robolectric.buildContentProvider(
                        (Class<ContentProvider>) Class.forName(info.name)).create(info);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
