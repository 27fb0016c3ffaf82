package F0;

/** Revenue of one ad impression, reported by DeferredTask kind 1: a BigDecimal amount, its Currency and a precision text. */
public final class RevenueData {
    public final Object amount;
    public final Object currency;
    public final Object precision;

    public RevenueData(Object amount, Object currency, Object precision) {
        this.amount = amount;
        this.currency = currency;
        this.precision = precision;
    }
}
