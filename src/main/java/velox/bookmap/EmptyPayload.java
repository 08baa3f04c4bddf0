/*
 * Empty marker object that is both a Payload and an Item.
 */
package velox.bookmap;

public final class EmptyPayload implements Payload, Item {
}
