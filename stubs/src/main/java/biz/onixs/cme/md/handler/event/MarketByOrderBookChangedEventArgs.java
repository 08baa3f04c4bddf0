// Stand-in for the OnixS class biz.onixs.cme.md.handler.event.MarketByOrderBookChangedEventArgs: only the members this project calls.
package biz.onixs.cme.md.handler.event;

import biz.onixs.cme.md.handler.BookBase;
import biz.onixs.cme.md.handler.BookChangeType;
import biz.onixs.cme.md.handler.Side;
import biz.onixs.util.ScaledDecimal;

public class MarketByOrderBookChangedEventArgs {
    private final long sendingTime;
    private final BookBase book;
    private final BookChangeType bookChangeType;
    private final Side side;
    private final long orderId;
    private final ScaledDecimal price;
    private final long quantity;

    public MarketByOrderBookChangedEventArgs(long sendingTime, BookBase book, BookChangeType bookChangeType, Side side,
            long orderId, ScaledDecimal price, long quantity) {
        this.sendingTime = sendingTime;
        this.book = book;
        this.bookChangeType = bookChangeType;
        this.side = side;
        this.orderId = orderId;
        this.price = price;
        this.quantity = quantity;
    }

    public long getSendingTime() {
        return sendingTime;
    }

    public BookBase getBook() {
        return book;
    }

    public BookChangeType getBookChangeType() {
        return bookChangeType;
    }

    public Side getSide() {
        return side;
    }

    public long getOrderId() {
        return orderId;
    }

    public ScaledDecimal getPrice() {
        return price;
    }

    public long getQuantity() {
        return quantity;
    }
}
