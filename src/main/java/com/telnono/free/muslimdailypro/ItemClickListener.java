package com.telnono.free.muslimdailypro;

/**
 * Told which item of a list was tapped, by adapter position (-1 when the item is no longer bound).
 */
public interface ItemClickListener {

    void onItemClick(int position);
}
