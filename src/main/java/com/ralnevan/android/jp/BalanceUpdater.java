package com.ralnevan.android.jp;

import com.ralnevan.android.social.BalanceButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps the balance buttons current: social.common.Service.getBalanceButton registers each button
 * it makes with addBalanceButton, and update has every button still alive re-read the balance
 * (BalanceButton.update). Buttons are held weakly, so a dropped button is simply forgotten.
 */
public class BalanceUpdater {
  private static BalanceUpdater instance = null;

  private final ArrayList<WeakReference<BalanceButton>> buttons =
      new ArrayList<WeakReference<BalanceButton>>();

  private BalanceUpdater() {
  }

  public static synchronized BalanceUpdater getInstance() {
    if (instance == null) {
      instance = new BalanceUpdater();
    }
    return instance;
  }

  public synchronized void addBalanceButton(BalanceButton button) {
    buttons.add(new WeakReference<BalanceButton>(button));
  }

  public void update() {
    final ArrayList<BalanceButton> alive = new ArrayList<BalanceButton>();
    synchronized (this) {
      final Iterator<WeakReference<BalanceButton>> iterator = buttons.iterator();
      while (iterator.hasNext()) {
        final BalanceButton button = iterator.next().get();
        if (button == null) {
          iterator.remove();
        } else {
          alive.add(button);
        }
      }
    }
    for (BalanceButton button : alive) {
      button.update();
    }
  }
}
