package com.torvera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import com.torvera.activities.Dispatcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

/**
 * The program's start as its host runs it (mvn test -Dtest=Start): the backend stand-in, the
 * Application, the launcher, then each activity a screen starts, once each. Prints each screen's
 * title and visible texts and saves a PNG of it in target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void run() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        // The native graphics runtime loads here, on the main thread, before any background task decodes an image.
        BitmapFactory.decodeByteArray(new byte[0], 0, 0);
        new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)).drawColor(0);
        ArrayDeque<Intent> queue = new ArrayDeque<Intent>();
        queue.add(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Dispatcher.class));
        Set<String> seen = new HashSet<String>();
        for (int n = 1; !queue.isEmpty(); n++) {
            Intent intent = queue.poll();
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            for (int i = 0; i < 160; i++) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            View decor = activity.getWindow().getDecorView();
            System.out.println("== " + n + ". " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
            System.out.print(texts(decor));
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream(new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png"));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; )
                if (next.getComponent() != null && seen.add(next.getComponent().getClassName()))
                    queue.add(next);
        }
    }
}
