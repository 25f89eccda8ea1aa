package unnamed;

/** A script registered on a map tile (page = column, row = row), see setTextEntry. */
public class TextRecord {

    public int page, row;
    public String text;

    public TextRecord(int column, int row, String text) {
        this.page = column;
        this.row = row;
        this.text = text;
    }
}
