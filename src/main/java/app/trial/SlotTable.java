/*
 * Holds two parallel arrays of slot objects and handlers, both the length of size.
 */
package app.trial;

public final class SlotTable {
    public final Object[] slots;
    public final SlotHandler[] handlers;

    public SlotTable(int size, SlotContext context) {
        // Both arrays start filled with null; slots[i] pairs with handlers[i].
        this.slots = new Object[size];
        this.handlers = new SlotHandler[size];
    }
}
