/*
 * Turns key events into bit flags, queues them as press or release entries and later replays them
 * to a Scene listener. pressKey and releaseKey only append to a 30-entry queue. dispatch updates
 * the held-key state, sends direction keys to onKey and other keys to onButton, then empties the
 * queue. setListener must be called before dispatch meets any mapped key.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyInput {
  private Scene listener;
  private int state;
  /**
   * 5440 is 64 + 256 + 1024 + 4096, the bits mapKey gives the 2, 4, 6 and 8 number keys.
   */
  public int bits = 5440;
  /**
   * The four direction bits 1, 2, 4 and 8.
   */
  public int mask = 15;
  private int capacity = 30;
  private int[] queue = new int[capacity];
  private int size;

  private final int mapKey(int gameAction, int keyCode) {
    switch (gameAction) {
      case Canvas.UP:
        return 1;
      case Canvas.LEFT:
        return 4;
      case Canvas.RIGHT:
        return 8;
      case Canvas.DOWN:
        return 2;
    }
    if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
      // Digits take bits 4 to 13; key 5 gives 1 << 9 = 512.
      return (1 << (keyCode - Canvas.KEY_NUM0 + 4));
    } else if (keyCode == Canvas.KEY_STAR) {
      return 16384;
    } else if (keyCode == Canvas.KEY_POUND) {
      return 32768;
    } else {
      switch (keyCode) {
        case 21:
          return 4194304;
        case 22:
          return 2097152;
        default:
          if (gameAction >= Canvas.FIRE && gameAction <= Canvas.GAME_D) {
            // FIRE and GAME_A to GAME_D get bits from 1 << 16 upward.
            return (1 << (gameAction + 8));
          }
      }
    }
    return 0;
  }

  public final void pressKey(int keyCode, int gameAction) {
    int bit = this.mapKey(gameAction, keyCode);
    // Events that arrive while the queue is full are dropped until dispatch empties it.
    if (this.size < this.capacity) {
      // The sign bit marks a press; releases are stored without it.
      this.queue[this.size++] = bit | Integer.MIN_VALUE;
    }

  }

  public void releaseKey(int keyCode, int gameAction) {
    int bit = this.mapKey(gameAction, keyCode);
    if (this.size < this.capacity) {
      this.queue[this.size++] = bit;
    }

  }

  public void dispatch() {
    for (int i = 0; i < this.size; ++i) {
      boolean pressed;
      int key = this.queue[i] & Integer.MAX_VALUE;
      pressed = (this.queue[i] & Integer.MIN_VALUE) != 0;
      if (key == 0) continue;
      // Number keys 2, 4, 6 and 8 are folded onto up, left, right and down.
      switch (key) {
        case 64:
          key = 1;
          break;
        case 256:
          key = 4;
          break;
        case 1024:
          key = 8;
          break;
        case 4096:
          key = 2;
          break;
      }
      if (pressed) {
        this.state |= key;
      } else {
        this.state &= ~key;
      }
      if ((key & this.mask) != 0) {
        int dx = 0;
        int dy = 0;
        // A release sends (0, 0).
        if (pressed) {
          switch (key & this.mask) {
            case 1:
              dy = -1;
              break;
            case 8:
              dx = 1;
              break;
            case 4:
              dx = -1;
              break;
            case 2:
              dy = 1;
              break;
          }
        }
        this.listener.onKey(dx, dy);
        continue;
      }
      this.listener.onButton(key, pressed);
    }
    this.size = 0;
  }

  public void setListener(Scene scene) {
    this.listener = scene;
  }
}
