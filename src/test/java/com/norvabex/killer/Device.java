package com.norvabex.killer;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The phone the tests run on: apps installed on Robolectric's package manager, their data folders
 * under the data directory that ANDROID_DATA points into target/, and root as an su file in one of
 * the folders that Utils.findBinary searches.
 */
public final class Device {

    private static final File SU = new File("/data/local/xbin/su");

    private static final AtomicInteger TASKS = new AtomicInteger();

    private Device() {
    }

    /**
     * Readies the phone, rooted or not, and counts the app's AsyncTasks (run one at a time, as
     * Android does) so that settle() can wait for them.
     */
    public static void setUp(boolean rooted) throws IOException {
        if (rooted) {
            SU.getParentFile().mkdirs();
            SU.createNewFile();
        } else {
            SU.delete();
        }
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            TASKS.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    TASKS.decrementAndGet();
                }
            });
        });
    }

    /** Installs a non-system app, or a system one, with a label, an icon and an install time. */
    public static void install(String packageName, String label, long installedAt, boolean system) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.firstInstallTime = installedAt;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = packageName;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(packageName,
                new BitmapDrawable(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
    }

    /** A file of an app's data folder, written with the given text (its folders made). */
    public static File dataFile(String packageName, String path, String text) throws IOException {
        File file = new File(Environment.getDataDirectory(), "data/" + packageName + "/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Removes an app's data folder, so that each test lays out its own. */
    public static void wipe(String packageName) throws IOException {
        File folder = new File(Environment.getDataDirectory(), "data/" + packageName);
        if (folder.exists()) {
            try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(folder.toPath())) {
                paths.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
                        .forEach(File::delete);
            }
        }
    }

    public static void setMode(File file, String mode) throws IOException {
        Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString(mode));
    }

    public static String mode(File file) throws IOException {
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()));
    }

    /** The file's group: this app's uid while it is lent to it. */
    public static int group(File file) throws IOException {
        return (Integer) Files.getAttribute(file.toPath(), "unix:gid");
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Runs the main looper until every AsyncTask, and all that the app queued on their serial
     * executor, has finished and nothing is left to run.
     */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch queued = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
            queued.await();
            if (TASKS.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("the app's background tasks did not finish");
    }
}
