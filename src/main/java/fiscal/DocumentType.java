package fiscal;

/** Kind of a fiscal document. */
public enum DocumentType {
    SALE,
    RETURN_SALE,
    BUY,
    RETURN_BUY
}
