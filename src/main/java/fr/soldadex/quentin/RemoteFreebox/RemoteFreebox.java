/*
 * Turns the screen into a scrollable picture of a TV remote that sends key presses over HTTP to
 * one of four numbered set-top boxes. The activity loads a security code per box, the selected box
 * number and a notice counter from shared preferences in onCreate, and writes them back in onStop.
 * The inner view crops the remote bitmap to the screen, maps taps and long presses through
 * touch-zone lists to key names, and sends one request per press on a new thread. Typed text goes
 * through alphabetizer, which turns each character into keypad presses with repeat counts and
 * queues their URLs; the activity's own run sends them in order behind a progress dialog. At
 * startup, if WiFi is already on, a background probe reports through myHandler whether the
 * selected box answers.
 */
package fr.soldadex.quentin.RemoteFreebox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class RemoteFreebox extends Activity implements Runnable {
    /**
     * One security code per box, indexed by freebox - 1. The default string returned by the prefs
     * when nothing was saved is treated as "no code entered" by onCreate, choisirFreebox and
     * handleTapLong.
     */
    String[] thecode = {"00000000", "00000000", "00000000", "00000000"};
    /**
     * Selected box, 1-based (1..4). It is used as is in the host name and minus one as the thecode
     * index; choisirFreebox sets it to the chosen list position + 1.
     */
    int freebox = 1;
    /**
     * Set only when onCreate switched WiFi on itself, so that onKeyDown turns it off again only in
     * that case.
     */
    boolean desactiverWifi = false;

    /**
     * Created on the UI thread, so the probe thread can post its result here and the toasts are
     * shown on the UI thread: what 0 means the box did not answer, what 1 means it did.
     */
    private Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Toast.makeText(getApplicationContext(), "WiFi actif, FreeBox n°" + freebox + " non accessible...", Toast.LENGTH_SHORT).show();
            }
            if (msg.what == 1) {
                Toast.makeText(getApplicationContext(), "WiFi actif, FreeBox n°" + freebox + " accessible", Toast.LENGTH_SHORT).show();
            }
        }

    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // In landscape, show the channel logos
        super.onConfigurationChanged(newConfig);
        // Each switch to landscape opens the logo screen. A negative request code makes
        // startActivityForResult act like startActivity, so no result comes back.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Intent i = new Intent(this, CoverFlowExample.class);
            startActivityForResult(i, -1);
        }

    }

    /**
     * Loads the saved codes, checks the WiFi and shows the remote.
     */
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        WindowManager w = getWindowManager();
        Display d = w.getDefaultDisplay();

        //# Prefs
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The key names must match those written in onStop; note the first one has no numeric
        // suffix.
        thecode[0] = settings.getString("thecode", "00000000");
        thecode[1] = settings.getString("thecode1", "00000000");
        thecode[2] = settings.getString("thecode2", "00000000");
        thecode[3] = settings.getString("thecode3", "00000000");
        // version records which startup notices were already shown and is saved back in onStop.
        version = settings.getInt("version", 0);
        freebox = settings.getInt("freebox", 1);

        // All four codes still at their default means nothing was ever entered, so this is treated
        // as a first run and the box picker opens.
        if (thecode[0].equals("00000000") && thecode[1].equals("00000000") && thecode[2].equals("00000000") && thecode[3].equals("00000000")) {
            Toast.makeText(getApplicationContext(), "Bienvenue dans RemoteFreebox ! C'est votre première utilisation, choisissez la FreeBox que vous voulez commander...", Toast.LENGTH_LONG).show();
            choisirFreebox();
        }

        // The two checks chain: from 0 both blocks run and end at 8, from 7 only the second runs,
        // from 8 neither runs.
        if (version < 7) {
            Toast.makeText(getApplicationContext(), "Nouveau : Basculez en mode paysage pour voir les logos des chaînes", Toast.LENGTH_LONG).show();
            version = 7;
        }

        if (version < 8) {
            Toast.makeText(getApplicationContext(), "Nouveau : Basculez en mode paysage pour voir les logos des chaînes", Toast.LENGTH_LONG).show();
            Toast.makeText(getApplicationContext(), "Version 1.2.1 : correction de bugs", Toast.LENGTH_LONG).show();
            version = 8;
        }

        // Check the WiFi
        try {
            WifiManager wifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
            // The box is probed only when WiFi is already enabled; otherwise WiFi is switched on
            // and no probe is made.
            if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                // Opening a URL blocks, so the probe runs off the UI thread and reports back only
                // through myHandler.
                Thread myThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Probe the Freebox to see whether it answers
                            URL urlfbx = new URL("http://hd" + freebox + ".freebox.fr/pub/remote_control?code=" + thecode[freebox - 1] + "&key=");
                            InputStream reponse = urlfbx.openStream();
                            reponse.close();
                            myHandler.sendEmptyMessage(1);
                        } catch (Exception e) {
                            myHandler.sendEmptyMessage(0);
                        }
                    }
                });
                myThread.start();
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), "Le WiFi n'est pas actif, activation en cours...", Toast.LENGTH_SHORT);
                toast.show();
                desactiverWifi = true;
                wifi.setWifiEnabled(true);
            }
        } catch (Exception e) {
            // Catches failures around the WiFi service itself and shows the same "not accessible"
            // message as a failed probe.
            Toast.makeText(getApplicationContext(), "WiFi actif, FreeBox n°" + freebox + " non accessible...", Toast.LENGTH_SHORT).show();
        }

        // Built with the full display size as the visible window. The five-argument constructor
        // enables vertical scrolling only and starts 450 px down the picture.
        scrollImageView = new ScrollableImageView(this, BitmapFactory.decodeResource(getResources(), R.drawable.remote), d.getWidth(), d.getHeight(), null);
        this.setContentView(scrollImageView);
        Configuration c = getResources().getConfiguration();
        // onConfigurationChanged runs only on a change, so an activity started already in
        // landscape is caught here instead.
        if (c.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Intent i = new Intent(this, CoverFlowExample.class);
            startActivityForResult(i, -1);
        }
    }

    /**
     * The menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }


    /**
     * Offers the four boxes in a single-choice list with the current one preselected; boxes that
     * have a stored code get a suffix in their label.
     */
    private void choisirFreebox() {
        CharSequence[] items = {"FreeBox n°1", "FreeBox n°2", "FreeBox n°3", "FreeBox n°4"};
        for (int i = 0; i < 4; i++) {
            if (thecode[i].equals("00000000") == false) items[i] += " (code renseigné)";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Sélectionnez la FreeBox que vous souhaitez commander");
        builder.setSingleChoiceItems(items, freebox - 1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                freebox = item + 1;
                // freebox is updated before codeSecurite runs because that dialog reads and writes
                // the code of the selected box.
                if (thecode[item].equals("00000000")) {
                    codeSecurite();
                }
                // The first 11 characters are the box label without the " (code renseigné)"
                // suffix, so the toast reads the same whether or not a code is stored.
                Toast.makeText(getApplicationContext(), items[item].subSequence(0, 11) + " sélectionnée.", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        AlertDialog alert3 = builder.create();
        alert3.show();
    }

    /**
     * Edits the code of the currently selected box, prefilled with its stored value. Valider
     * stores the text as typed, even when empty; Annuler changes nothing. The new value reaches
     * the prefs only in onStop.
     */
    private void codeSecurite(){
        AlertDialog.Builder alert = new AlertDialog.Builder(RemoteFreebox.this);
        alert.setTitle("Entrez le code de sécurité");
        alert.setMessage("Afin de contrôler votre FreeBox n°" + freebox + ", merci d'entrer le code de sécurité. Vous pouvez le trouver dans le menu 'Informations générales' de votre Freebox HD.");
        final EditText code = new EditText(this);
        code.setText(thecode[freebox-1]);
        alert.setView(code);
        alert.setPositiveButton("Valider", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                thecode[freebox-1] = code.getText().toString();
            }
        });
        alert.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.show();
    }

    /**
     * What to do with the menu items
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu ids: item01 edits the code, item04 picks the box, item02 sends typed text, item03
        // shows the about box.
        switch (item.getItemId()) {
            case R.id.item01:
                codeSecurite();
                break;
            case R.id.item04:
                choisirFreebox();
                break;
            case R.id.item02:
                AlertDialog.Builder alert2 = new AlertDialog.Builder(this);
                alert2.setTitle("Entrez du texte");
                alert2.setMessage("Le texte entré ici sera envoyé à la Freebox.");
                final EditText texte = new EditText(this);
                alert2.setView(texte);
                alert2.setPositiveButton("Valider", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Converts the text into queued keypad presses and starts sending them;
                        // see alphabetizer.
                        alphabetizer(texte.getText().toString());
                    }
                });
                alert2.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });

                alert2.show();
                break;
            case R.id.item03:
                AlertDialog.Builder alert4 = new AlertDialog.Builder(this);
                alert4.setIcon(R.drawable.icon);
                alert4.setTitle("RemoteFreebox");
                alert4.setMessage("Cette application a pour but de commander les FreeBox HD des abonnés à Free en France en utilisant la nouvelle API dédiée.\n\n Elle a été développée par Jean Exemple (contact@auteur.example).");
                alert4.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert4.setNeutralButton("Aide", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Opens the help page in whatever app handles ACTION_VIEW for the URI,
                        // usually a browser.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://aide.example/RemoteFreebox"));
                        startActivity(intent);
                    }
                });

                alert4.show();
                break;

        }
        // Returns true for every item, including ids not in the switch, so the selection always
        // counts as handled.
        return true;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * On the back key, turns the WiFi off again if this activity turned it on.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // WiFi is turned back off only on the back key and only if this activity enabled it; the
        // super call then performs the normal back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (desactiverWifi) {
                Toast toast = Toast.makeText(getApplicationContext(), "Désactivation du WiFi...", Toast.LENGTH_SHORT);
                toast.show();
                WifiManager wifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
                wifi.setWifiEnabled(false);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Draws a screen-sized crop of the remote bitmap, offset by scrollX/scrollY, and turns
     * gestures into key presses. As a Runnable it sends the single press stored in url on a fresh
     * thread.
     */
    public class ScrollableImageView extends View implements Runnable {

        /**
         * Each scroll event past the threshold moves the window by this many pixels, whatever the
         * finger's distance.
         */
        int scrollRate = 60;
        /**
         * maxWidth/maxHeight are the visible window size: the picture size clipped to the screen
         * size.
         */
        int maxWidth, maxHeight;
        int pictureWidth, pictureHeight;
        int scrollX = 0;
        int scrollY = 0;
        boolean scrollHorizontalEnabled = false;
        boolean scrollVerticalEnabled = true;
        Bitmap image;
        Paint paint;
        /**
         * Holds the URL of the latest press, written by handleTap/handleTapLong just before
         * starting the thread that reads it in run.
         */
        private String url;
        Bitmap bufferImage;
        GestureDetector gestureScanner;
        private ArrayList<touche> touches;

        public ScrollableImageView(Context context, Bitmap image, int width, int height, Paint paint) {
            super(context);
            this.image = image;
            this.paint = paint;
            // A full copy used until swapImage replaces it with the cropped window.
            bufferImage = Bitmap.createBitmap(image);

            calculateSize(width, height);
            createGestureListener();
            // The first crop starts 450 px down, so the picture must be at least 450 px taller
            // than the window or createBitmap in swapImage throws.
            scrollY = 450;
            swapImage();
        }

        /**
         * Unlike the other constructor, this one does not call swapImage, so bufferImage stays a
         * full copy of the picture until the first scroll.
         */
        public ScrollableImageView(Context context, Bitmap image, int width, int height, Paint paint, boolean scrollHorizontal, boolean scrollVertical) {
            super(context);
            this.image = image;
            this.paint = paint;
            scrollHorizontalEnabled = scrollHorizontal;
            scrollVerticalEnabled = scrollVertical;
            bufferImage = Bitmap.createBitmap(image);

            calculateSize(width, height);
            createGestureListener();
        }

        protected void calculateSize(int width, int height) {
            pictureWidth = image.getWidth();
            pictureHeight = image.getHeight();

            maxWidth = Math.min(pictureWidth, width);
            maxHeight = Math.min(pictureHeight, height);

            // Asks the parent for the full picture size; drawing still shows only the maxWidth x
            // maxHeight crop.
            setLayoutParams(new ViewGroup.LayoutParams(pictureWidth, pictureHeight));
        }

        protected void createGestureListener() {

            // Tap positions are in screen pixels, so the scroll offsets are added to get picture
            // pixels: a tap at y = 200 with scrollY = 450 is checked against the zones at y = 650.
            setGestureScanner(new GestureDetector(new GestureDetector.OnGestureListener() {
                public boolean onSingleTapUp(MotionEvent event) {
                    float trueX = event.getX() + scrollX;
                    float trueY = event.getY() + scrollY;
                    handleTap(trueX, trueY);
                    return true;
                }

                public void onShowPress(MotionEvent event) {
                }

                // Only the sign and a small threshold of the distance are used; see handleScroll.
                public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
                    handleScroll(distanceX, distanceY);
                    return true;
                }

                public void onLongPress(MotionEvent event) {
                    float trueX = event.getX() + scrollX;
                    float trueY = event.getY() + scrollY;
                    handleTapLong(trueX, trueY);
                }

                public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                    // Flings are consumed without moving the window.
                    return true;
                }

                // Returning true claims the gesture from its first touch, so the detector keeps
                // reporting scroll, tap and long-press events for it.
                public boolean onDown(MotionEvent event) {
                    return true;
                }
            }));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The buffer already holds the visible crop, so it is drawn at the origin without any
            // offset.
            canvas.drawBitmap(bufferImage, 0, 0, paint);
        }

        /**
         * Long-press table: several entries carry "&long=true" inside the key name, so the built
         * URL gets key=<name>&long=true; the rest send a different key than a short tap at the
         * same spot.
         */
        protected void handleTapLong(float trueX, float trueY) {

            touches = new ArrayList<touche>();
            touches.add(new touche("list&long=true", 261.57083, 576.3763));
            touches.add(new touche("epg", 428.80463, 657.1062));
            touches.add(new touche("media", 414.0487, 722.495));
            touches.add(new touche("options", 409.88678, 782.2251));
            touches.add(new touche("pip&long=true", 412.6614, 853.3982));
            touches.add(new touche("1&long=true", 103.66982, 657.1062));
            touches.add(new touche("2&long=true", 210.24039, 657.98645));
            touches.add(new touche("3&long=true", 322.10794, 661.7589));
            touches.add(new touche("4&long=true", 101.77804, 724.6327));
            touches.add(new touche("5&long=true", 210.61874, 724.12964));
            touches.add(new touche("6&long=true", 311.38785, 722.9979));
            touches.add(new touche("7&long=true", 113.759346, 783.1053));
            touches.add(new touche("8&long=true", 207.33965, 781.72205));
            touches.add(new touche("9&long=true", 312.3968, 782.3508));
            touches.add(new touche("0&long=true", 204.18668, 843.8413));
            touches.add(new touche("back&long=true", 94.46314, 845.97906));

            // Find the right touched piece of picture
            String result = isTouche((int) trueX, (int) trueY, touches);

            // Stricter than a short tap: the code must be neither empty nor the default before a
            // long press is sent.
            if (!result.equals("") && !thecode[freebox - 1].equals("") && !thecode[freebox - 1].equals("00000000")) {
                Vibrator myVib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                myVib.vibrate(30);

                url = "http://hd" + freebox + ".freebox.fr/pub/remote_control?key=" + result + "&code=" + thecode[freebox - 1];
                // new Thread(this) here runs the view's run(), not the activity's.
                Thread thread = new Thread(this);
                thread.start();
            }
        }

        /**
         * Short-tap table: key names are sent as is; the coordinates are positions on the picture,
         * compared after adding the scroll offset.
         */
        protected void handleTap(float trueX, float trueY) {

            touches = new ArrayList<touche>();
            touches.add(new touche("red", 257.28278, 211.25589));
            touches.add(new touche("yellow", 155.00026, 317.13535));
            touches.add(new touche("green", 343.6743, 315.62637));
            touches.add(new touche("blue", 247.4455, 403.5239));
            touches.add(new touche("power", 99.63402, 567.574));
            touches.add(new touche("list", 261.57083, 576.3763));
            touches.add(new touche("tv", 418.71512, 566.44226));
            touches.add(new touche("1", 103.66982, 657.1062));
            touches.add(new touche("2", 210.24039, 657.98645));
            touches.add(new touche("3", 322.10794, 661.7589));
            touches.add(new touche("info", 428.80463, 657.1062));
            touches.add(new touche("4", 101.77804, 724.6327));
            touches.add(new touche("5", 210.61874, 724.12964));
            touches.add(new touche("6", 311.38785, 722.9979));
            touches.add(new touche("mail", 414.0487, 722.495));
            touches.add(new touche("7", 113.759346, 783.1053));
            touches.add(new touche("8", 207.33965, 781.72205));
            touches.add(new touche("9", 312.3968, 782.3508));
            touches.add(new touche("help", 409.88678, 782.2251));
            touches.add(new touche("back", 94.46314, 845.97906));
            touches.add(new touche("0", 204.18668, 843.8413));
            touches.add(new touche("swap", 313.40576, 846.3563));
            touches.add(new touche("pip", 412.6614, 853.3982));
            touches.add(new touche("vol_inc", 89.29226, 983.92413));
            touches.add(new touche("up", 248.45445, 955.7567));
            touches.add(new touche("prgm_inc", 416.94943, 980.529));
            touches.add(new touche("left", 164.4592, 1037.1154));
            touches.add(new touche("ok", 249.08504, 1038.6243));
            touches.add(new touche("right", 336.10715, 1038.75));
            touches.add(new touche("vol_dec", 86.51765, 1092.5701));
            touches.add(new touche("down", 254.25594, 1118.7256));
            touches.add(new touche("prgm_dec", 416.94943, 1098.7317));
            touches.add(new touche("mute", 107.705635, 1205.114));
            touches.add(new touche("home", 249.58954, 1213.7018));
            touches.add(new touche("rec", 389.70776, 1214.4194));
            touches.add(new touche("bwd", 97.61611, 1290.0305));
            touches.add(new touche("fwd", 401.4368, 1280.7252));
            touches.add(new touche("play", 206.58295, 1331.653));
            touches.add(new touche("stop", 304.4513, 1330.2698));
            touches.add(new touche("prev", 91.05793, 1359.1917));
            touches.add(new touche("next", 403.83307, 1359.4431));

            // Find the right touched piece of picture
            String result = isTouche((int) trueX, (int) trueY, touches);

            // A short tap needs a non-empty code but, unlike a long press, is also sent when the
            // code is still the default.
            if (!result.equals("") && !thecode[freebox - 1].equals("")) {
                Vibrator myVib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                myVib.vibrate(30);

                url = "http://hd" + freebox + ".freebox.fr/pub/remote_control?key=" + result + "&code=" + thecode[freebox - 1];
                Thread thread = new Thread(this);
                thread.start();
            }
        }

        public void run() {
            try {
                // Opening the stream is what sends the press; the body is never read.
                URL myurl = new URL(url);
                InputStream reponse = myurl.openStream();
                reponse.close();
                // Keeps this sending thread alive one more second after the request.
                Thread.sleep(1000);
            } catch (Exception e) {
                // View.post runs the toast on the UI thread, since this method runs on the
                // background thread.
                post(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Erreur lors de l'envoi de l'ordre", Toast.LENGTH_SHORT).show(); //afficher un popup
                    }
                });
            }
        }

        /**
         * Returns the name of the first zone in list order whose isOnTouche accepts the point, or
         * "" when none does; callers treat "" as "nothing to send".
         */
        protected String isTouche(float x, float y, ArrayList<touche> touches) {
            String nom = "";
            for (touche curTouche : touches) {
                if (curTouche.isOnTouche(x, y)) {
                    nom = curTouche.getNom();
                    break;
                }
            }
            return nom;
        }

        /**
         * Moves at most one scrollRate step per event and clamps to [0, max]. Example: picture
         * 1400 px tall, window 800 px, so maxScrollY = 600; at scrollY = 560 a drag up (distY > 6)
         * fails 560 < 540 and lands on 600. Moves within ±6 px are ignored.
         */
        protected void handleScroll(float distX, float distY) {
            int maxScrollX = Math.max(pictureWidth - maxWidth, 0);
            int maxScrollY = Math.max(pictureHeight - maxHeight, 0);

            if (scrollHorizontalEnabled) {
                if (distX > 6) {
                    if (scrollX < maxScrollX - scrollRate)
                        scrollX += scrollRate;
                    else
                        scrollX = maxScrollX;
                } else if (distX < -6) {
                    if (scrollX >= scrollRate)
                        scrollX -= scrollRate;
                    else
                        scrollX = 0;
                }
            }

            if (scrollVerticalEnabled) {
                if (distY > 6) {
                    if (scrollY < maxScrollY - scrollRate)
                        scrollY += scrollRate;
                    else
                        scrollY = maxScrollY;
                } else if (distY < -6) {
                    if (scrollY >= scrollRate)
                        scrollY -= scrollRate;
                    else
                        scrollY = 0;
                }
            }

            // Re-crops only when the offsets fit inside the picture, since createBitmap would
            // throw for a window past its edge.
            if (scrollX <= maxScrollX && scrollY <= maxScrollY) {
                swapImage();
                invalidate();
            }
        }

        /**
         * Copies the maxWidth x maxHeight region at (scrollX, scrollY); needs scrollX + maxWidth
         * <= pictureWidth and scrollY + maxHeight <= pictureHeight.
         */
        protected void swapImage() {

            bufferImage = Bitmap
                    .createBitmap(image, scrollX, scrollY, maxWidth, maxHeight);

        }

        public GestureDetector getGestureScanner() {
            return gestureScanner;
        }

        public void setGestureScanner(GestureDetector gestureScanner) {
            this.gestureScanner = gestureScanner;
        }
    }

    /**
     * Multi-tap text entry: each character becomes a keypad key plus a repeat count, for example
     * "ab" queues key=2&repeat=1 then key=2&repeat=2. The table is rebuilt on each call, and the
     * lookup compares exact chars, so uppercase letters pass the filter but match no entry and
     * send nothing.
     */
    protected boolean alphabetizer(String texte) {
        lettres = new ArrayList<letter>();
        lettres.add(new letter('a', "2", 1));
        lettres.add(new letter('b', "2", 2));
        lettres.add(new letter('c', "2", 3));
        lettres.add(new letter('d', "3", 1));
        lettres.add(new letter('e', "3", 2));
        lettres.add(new letter('f', "3", 3));
        lettres.add(new letter('g', "4", 1));
        lettres.add(new letter('h', "4", 2));
        lettres.add(new letter('i', "4", 3));
        lettres.add(new letter('j', "5", 1));
        lettres.add(new letter('k', "5", 2));
        lettres.add(new letter('l', "5", 3));

        lettres.add(new letter('m', "6", 1));
        lettres.add(new letter('n', "6", 2));
        lettres.add(new letter('o', "6", 3));

        lettres.add(new letter('p', "7", 1));
        lettres.add(new letter('q', "7", 2));
        lettres.add(new letter('r', "7", 3));
        lettres.add(new letter('s', "7", 4));

        lettres.add(new letter('t', "8", 1));
        lettres.add(new letter('u', "8", 2));
        lettres.add(new letter('v', "8", 3));

        lettres.add(new letter('w', "9", 1));
        lettres.add(new letter('x', "9", 2));
        lettres.add(new letter('y', "9", 3));
        lettres.add(new letter('z', "9", 4));
        lettres.add(new letter('0', "0", 2));
        lettres.add(new letter('1', "1", 8));
        lettres.add(new letter('2', "2", 4));
        lettres.add(new letter('3', "3", 4));
        lettres.add(new letter('4', "4", 4));
        lettres.add(new letter('5', "5", 4));

        lettres.add(new letter('6', "6", 4));
        lettres.add(new letter('7', "7", 5));
        lettres.add(new letter('8', "8", 4));
        lettres.add(new letter('9', "9", 5));

        lettres.add(new letter(' ', "0", 1));
        lettres.add(new letter('é', "3", 5));
        lettres.add(new letter('è', "3", 6));
        lettres.add(new letter('à', "2", 5));
        lettres.add(new letter('ç', "2", 12));
        lettres.add(new letter('@', "0", 2));
        lettres.add(new letter('.', "1", 1));
        lettres.add(new letter(',', "1", 2));
        lettres.add(new letter('?', "1", 3));
        lettres.add(new letter('!', "0", 4));
        lettres.add(new letter('-', "0", 5));
        lettres.add(new letter('\'', "0", 6));
        lettres.add(new letter('\"', "0", 7));

        urls = new ArrayList<String>();
        urls.clear();
        for (char lettre : texte.toCharArray()) {
            // Characters that are neither a letter, a digit nor whitespace are skipped before the
            // table lookup.
            if (Character.isLetterOrDigit(lettre) || Character.isSpace(lettre)) {
                for (letter curLettre : lettres) {
                    if (curLettre.getNom() == lettre) {
                        String touche = curLettre.getTouche();
                        int repeat = curLettre.getRepeat();

                        // Uses the activity's url field as a scratch variable; only the copy added
                        // to urls is sent.
                        url = "http://hd" + freebox + ".freebox.fr/pub/remote_control?key=" + touche + "&repeat=" + repeat + "&code=" + thecode[freebox - 1];
                        urls.add(url);
                    }
                }
            }
        }

        // Indeterminate progress dialog; run dismisses it when sending ends or fails.
        progdialog = ProgressDialog.show(RemoteFreebox.this, "Veuillez patienter", "Votre texte est en cours d'envoi...", true);

        // new Thread(this) here runs the activity's run(), which sends every queued URL.
        Thread thread = new Thread(this);
        thread.start();
        return (true);
    }


    /**
     * Sends the queued URLs in order, waiting 1005 ms after each, so "abc" takes about 3 s.
     * Opening the stream sends the press and the response is not read. On the first failure the
     * loop stops, urls keeps its entries and a toast tells the user.
     */
    public void run() {
        try {
            for (String url : urls) {
                URL myurl = new URL(url);
                InputStream reponse = myurl.openStream();
                reponse.close();
                Thread.sleep(1005);
            }
            urls.clear();
        } catch (Exception e) {
            progdialog.dismiss();
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), "Erreur lors de l'envoi du texte", Toast.LENGTH_SHORT).show();
                }
            });
        }
        progdialog.dismiss();
    }

    /**
     * The prefs are written each time the activity stops, then finish() ends it, so the next
     * launch goes through onCreate and reloads the saved values.
     */
    public void onStop() {
        super.onStop();

        // Save user preferences. We need an Editor object to
        // make changes.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // These keys must match the ones read in onCreate.
        editor.putString("thecode", thecode[0]);
        editor.putString("thecode1", thecode[1]);
        editor.putString("thecode2", thecode[2]);
        editor.putString("thecode3", thecode[3]);
        editor.putInt("freebox", freebox);
        editor.putInt("version", version);

        // Don't forget to commit your edits!!!
        editor.commit();

        this.finish();
    }

    // For Scroll
    ScrollableImageView scrollImageView;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity-level touches are forwarded to the view's detector, and its result is returned
        // as the handled flag.
        return scrollImageView.getGestureScanner().onTouchEvent(event);
    }

    // For letter
    ArrayList<letter> lettres;
    ArrayList<String> urls;
    ProgressDialog progdialog = null;
    String texte;
    String url;
    /**
     * Notice counter loaded in onCreate and saved in onStop.
     */
    int version;
    /**
     * File name shared by the load in onCreate and the save in onStop.
     */
    public static final String PREFS_NAME = "RemoteFreeboxPrefs";
}
