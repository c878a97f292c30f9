/*
 * A tree slot that shows fixed content and holds an optional array of children, supplied later
 * through setChildren. Until children are set, it reports zero children and counts as a leaf.
 * Acting on navigable content asks the monitor to go to that content's link.
 */
package com.torrofen.monitor;

class LabelSlot implements Slot {

    private SlotContent[] m_content;
    private Slot[] m_children;

    LabelSlot(SlotContent[] content) {
        m_content = content;
    }

    LabelSlot(SlotContent content) {
        this(new SlotContent[] { content });
    }

    public LabelSlot(String str) {
        this(new SlotContent[] { new SlotContent(str) });
    }

    @Override
    public int getChildCount() {
        return m_children == null ? 0 : m_children.length;
    }

    @Override
    public Slot getChildAt(int ind) {
        // With no children set, this returns null for any index; with children set, an index
        // outside the array throws.
        return m_children == null ? null : m_children[ind];
    }

    @Override
    public int getIndexOf(Slot slot) {
        if (m_children != null) {
            // Compares by reference, not equals, and gives -1 both when the slot is absent and
            // when no children are set.
            for (int i = 0; i < m_children.length; i++)
                if (m_children[i] == slot)
                    return i;
        }
        return -1;
    }

    @Override
    public boolean isLeaf() {
        return m_children == null || m_children.length == 0;
    }

    @Override
    public SlotContent[] getSlotContent() {
        return m_content;
    }

    @Override
    public void contentAction(Monitor mon, SlotContent content) {
        if (content.isNavigable())
            mon.navigateTo(content.getHyperLink());
    }

    public void setChildren(Slot[] children) {
        m_children = children;
    }

    @Override
    public Address getAddress() {
        return new Address();
    }
}
