package com.evrodor.kifu.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app and draws its screen; -Dscreen.png=FILE writes it (-Dscreen.qualifiers picks the display). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenTest {

    static Bitmap draw(KifuActivity a) {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** Starts the app on a display and checks the pawns of file 7 where that width's layout puts them. */
    static void checkStart(String qualifiers, int orgX, int orgY, int sqX, int sqY) throws Exception {
        RuntimeEnvironment.setQualifiers(System.getProperty("screen.qualifiers", qualifiers));
        KifuActivity a = Robolectric.buildActivity(KifuActivity.class).setup().get();
        Bitmap b = draw(a);
        String png = System.getProperty("screen.png");
        if (png != null) {
            b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
            return;
        }
        // square x*10+y is drawn at (orgX + (9-x)*sqX, orgY + (y-1)*sqY)
        int x = orgX + 2 * sqX + sqX / 2;
        int sente_pawn = b.getPixel(x, orgY + 6 * sqY + sqY / 2);   // ７七歩
        int empty = b.getPixel(x, orgY + 4 * sqY + sqY / 2);        // ７五
        int gote_pawn = b.getPixel(x, orgY + 2 * sqY + sqY / 2);    // ７三歩
        assertNotEquals(empty, sente_pawn);
        assertNotEquals(empty, gote_pawn);
        assertEquals(sente_pawn, gote_pawn);
    }

    @Test
    public void startShowsStartPosition() throws Exception {
        checkStart("w480dp-h800dp-mdpi", 10, 102, 51, 53);
    }

    @Test
    public void fhdDisplayUsesItsLayout() throws Exception {
        checkStart("w360dp-h640dp-xxhdpi", 22 + 2, 230 + 2, 115, 119);
    }
}
