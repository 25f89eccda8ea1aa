package unnamed;

/** A script registered on a map tile (its column and row), see setTextEntry. */
public class TextRecord {

    public int column, row;
    public String text;

    public TextRecord(int column, int row, String text) {
        this.column = column;
        this.row = row;
        this.text = text;
    }
}
