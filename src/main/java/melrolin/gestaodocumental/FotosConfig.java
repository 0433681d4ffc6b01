package melrolin.gestaodocumental;

/**
 * One row of the photo/box lists shown by FotosAdaptador: title, genre and year are the row's
 * texts (or ids the screens read back), photo a file name or a one-character colour code.
 */
public class FotosConfig {

    private String title, genre, year, photo;

    public FotosConfig(String title, String genre, String year, String photo) {
        this.title = title;
        this.genre = genre;
        this.year = year;
        this.photo = photo;
    }

    public String getTitle() {
        return title;
    }

    public String getGenre() {
        return genre;
    }

    public String getYear() {
        return year;
    }

    public String getPhoto() {
        return photo;
    }
}
