package unnamed;

import java.util.Vector;

/** Money and the bag: stacks of PartyMember {id, count}. */
public class Inventory
{
    int money;
    /** Equipment ids (GameCanvas.equipments). */
    Vector equipment = new Vector();
    /** Usable item ids (GameCanvas.items). */
    Vector items = new Vector();
    /** Quest item ids (GameCanvas.items of kind 2). */
    Vector questItems = new Vector();

    /** Items of kind 2 go to the quest list. */
    private Vector listOf(int itemId)
    {
        return GameCanvas.items[itemId].kind == 2 ? questItems : items;
    }

    private static PartyMember find(Vector v, int id)
    {
        for (int i = 0; i < v.size(); i++)
        {
            PartyMember e = (PartyMember) v.elementAt(i);
            if (e.id == id)
            {
                return e;
            }
        }
        return null;
    }

    private static void add(Vector v, int id, int n)
    {
        PartyMember e = find(v, id);
        if (e == null)
        {
            e = new PartyMember();
            e.id = id;
            v.addElement(e);
        }
        e.count += n;
    }

    /** Removes up to n; an emptied stack leaves the list. */
    private static void remove(Vector v, int id, int n)
    {
        PartyMember e = find(v, id);
        if (e != null)
        {
            e.count -= n;
            if (e.count <= 0)
            {
                v.removeElement(e);
            }
        }
    }

    private static int count(Vector v, int id)
    {
        PartyMember e = find(v, id);
        return e == null ? 0 : e.count;
    }

    void addItem(int itemId, int n)
    {
        add(listOf(itemId), itemId, n);
    }

    void removeItem(int itemId, int n)
    {
        remove(listOf(itemId), itemId, n);
    }

    int getItemCount(int itemId)
    {
        return count(listOf(itemId), itemId);
    }

    void addEquipment(int equipId, int n)
    {
        add(equipment, equipId, n);
    }

    void removeEquipment(int equipId, int n)
    {
        remove(equipment, equipId, n);
    }

    int getEquipmentCount(int equipId)
    {
        return count(equipment, equipId);
    }

    /** A new Vector of the equipment stacks that fit the given slot. */
    Vector getEquipmentInSlot(int slot)
    {
        Vector v = new Vector();
        for (int i = 0; i < equipment.size(); i++)
        {
            PartyMember e = (PartyMember) equipment.elementAt(i);
            if (GameCanvas.equipments[e.id].slot == slot)
            {
                v.addElement(e);
            }
        }
        return v;
    }
}
