package app.photo;

// stores just a single integer member
public class Choice {
    /**
     * Starts at -1, which is not a valid array index.
     */
    public int index = -1;
}
