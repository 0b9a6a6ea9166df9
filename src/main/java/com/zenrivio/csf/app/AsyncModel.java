package com.zenrivio.csf.app;

import com.zenrivio.utils.deposit.DepositObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A model that loads its data away from the screen and tells its observers when it changes.
 */
public abstract class AsyncModel extends DepositObject {

    public interface Observer {
        void onDataChanged2();

        void showLoading();

        void showContent();
    }

    private final List<Observer> observers = new ArrayList<>();

    public void registerObserver(Observer observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unregisterObserver(Observer observer) {
        observers.remove(observer);
    }

    protected void notifyDataChanged() {
        for (Observer observer : new ArrayList<>(observers)) {
            observer.onDataChanged2();
            if (isReady()) {
                observer.showContent();
            } else {
                observer.showLoading();
            }
        }
    }

    public abstract boolean isReady();
}
