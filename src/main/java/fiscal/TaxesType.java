package fiscal;

/** The company's taxes type, kept as the text the settings store for it ("" when none is set). */
public class TaxesType {
    private final String type;

    public TaxesType(String type) {
        this.type = type;
    }
}
