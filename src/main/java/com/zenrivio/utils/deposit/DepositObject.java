package com.zenrivio.utils.deposit;

import android.util.SparseArray;

/**
 * An object kept across a configuration change: deposit() stores it under an id that a saved
 * state carries, and withdraw(id) hands it back once.
 */
public class DepositObject {
    private static final SparseArray<DepositObject> deposits = new SparseArray<>();
    private static int nextId = 1;

    public int deposit() {
        synchronized (deposits) {
            int id = nextId++;
            deposits.put(id, this);
            return id;
        }
    }

    public static DepositObject withdraw(int id) {
        synchronized (deposits) {
            DepositObject object = deposits.get(id);
            deposits.remove(id);
            return object;
        }
    }
}
