// Stand-in for the OnixS enum biz.onixs.cme.md.handler.BookChangeType: only the constants this project names.
package biz.onixs.cme.md.handler;

public enum BookChangeType {
    UNKNOWN_BOOK_CHANGE, ADD, CHANGE, REMOVE, DELETE_THRU, DELETE_FROM, OVERLAY
}
