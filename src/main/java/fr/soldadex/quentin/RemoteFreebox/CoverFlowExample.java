/*
 * Fills a grid with one logo per entry of chaines and, on a tap, sends that channel's number to
 * the box saved in the shared preferences. The adapter uses the channel number as the item id, so
 * the click listener gets the channel straight from its id argument and hands it to changerChaine.
 * That method reads the box and its code on the UI thread, then makes one HTTP request per digit
 * on a new thread. When the device turns back to portrait, the screen hands over to RemoteFreebox
 * and ends itself.
 */
package fr.soldadex.quentin.RemoteFreebox;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.net.URL;

/**
 * The channel logos, shown in landscape. A tap on a logo tunes the selected box to its channel.
 */
public class CoverFlowExample extends Activity {
    /**
     * The channels that have a logo (R.drawable.chaineN), in channel order.
     */
    static final int[] chaines = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 21, 22, 24,
            59, 72, 82, 83, 85, 87, 88, 89, 90, 91, 92, 93, 95, 96, 97};

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grille);

        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(new BaseAdapter() {
            public int getCount() {
                return chaines.length;
            }

            public Object getItem(int position) {
                return chaines[position];
            }

            public long getItemId(int position) {
                // The id is the channel number, not the position: position 18 gives 21, so a tap
                // there sends "21", which goes out as key 2 then key 1.
                return chaines[position];
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // GridView passes back a view it made earlier for recycling, and only ImageViews
                // are made here, so the cast holds.
                ImageView logo = convertView == null ? new ImageView(CoverFlowExample.this) : (ImageView) convertView;
                // The drawable is looked up by name when the cell is shown, so every number in
                // chaines needs a matching chaineN resource.
                logo.setImageResource(getResources().getIdentifier("chaine" + chaines[position], "drawable", getPackageName()));
                return logo;
            }
        });
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // id comes from getItemId, so it is the channel number itself.
                changerChaine(String.valueOf(id));
            }
        });
    }

    /**
     * Sends the channel number as key presses, one digit after the other. The box and its code
     * are read now, since RemoteFreebox saves them in its onStop, after this screen was created.
     */
    private void changerChaine(final String chaine) {
        SharedPreferences settings = getSharedPreferences(RemoteFreebox.PREFS_NAME, MODE_PRIVATE);
        // Box 1 is used when no box has been saved yet.
        final int freebox = settings.getInt("freebox", 1);
        // Box 1's code is stored under "thecode" and box n's under "thecode" + (n - 1): box 3
        // reads "thecode2". "00000000" is used when nothing is saved.
        final String code = settings.getString(freebox == 1 ? "thecode" : "thecode" + (freebox - 1), "00000000");
        // An empty code blocks sending, as for a tap on the remote.
        if (code.equals("")) return;
        // Android does not allow network calls on the main thread, so the digits are sent from a
        // separate thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    for (char chiffre : chaine.toCharArray()) {
                        // Only the status matters, so the stream is closed unread. A refused
                        // request, such as a wrong code, makes openStream throw, which skips the
                        // remaining digits and shows the toast.
                        new URL("http://hd" + freebox + ".freebox.fr/pub/remote_control?key=" + chiffre + "&code=" + code).openStream().close();
                    }
                } catch (Exception e) {
                    // A Toast must be shown from the UI thread, not from this worker thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Erreur lors de l'envoi de l'ordre", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Back in portrait, the remote comes back. RemoteFreebox finished itself when this screen
     * covered it, so it is started again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A change to landscape or any other setting leaves this screen as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            startActivity(new Intent(this, RemoteFreebox.class));
            finish();
        }
    }
}
