// Stand-in for the progress HUD library's base class: holds the listener type that the HUD calls
// once a label is on screen.
package com.bigkoo.svprogresshud;

public class b {
    public interface a {
        void a(b hud);
    }
}
