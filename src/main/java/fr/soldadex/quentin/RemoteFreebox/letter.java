/*
 * Holds one entry of the multi-tap table, set once by the constructor and only read afterwards
 * through the getters, with no check on any value.
 */
package fr.soldadex.quentin.RemoteFreebox;

/**
 * One entry of the multi-tap table: the character, the key that types it and how many presses.
 */
public class letter {
    private char nom;
    private String touche;
    private int repeat;

    public letter(char nom, String touche, int repeat) {
        this.nom = nom;
        this.touche = touche;
        this.repeat = repeat;
    }

    public char getNom() {
        return nom;
    }

    public String getTouche() {
        return touche;
    }

    public int getRepeat() {
        return repeat;
    }
}
