/*
 * Stores one key's name and its centre. isOnTouche reports a hit when the point lies within 50 px
 * sideways and 32 px up or down of that centre, edges included.
 */
package fr.soldadex.quentin.RemoteFreebox;

/**
 * One key of the remote picture: its name and the centre of its area, in bitmap pixels.
 */
public class touche {
    /**
     * Half the size of every key's area, from the spacing of the key tables: rows are about 65 px
     * apart and columns about 100 px.
     */
    static final float DEMI_LARGEUR = 50;
    static final float DEMI_HAUTEUR = 32;

    private String nom;
    private double x, y;

    public touche(String nom, double x, double y) {
        this.nom = nom;
        this.x = x;
        this.y = y;
    }

    public String getNom() {
        return nom;
    }

    public boolean isOnTouche(float x, float y) {
        // For a key centred at (100, 600), the point (150, 632) hits, but (151, 600) and (100,
        // 633) miss.
        return Math.abs(x - this.x) <= DEMI_LARGEUR && Math.abs(y - this.y) <= DEMI_HAUTEUR;
    }
}
