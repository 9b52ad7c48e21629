// Stand-in for the AdWhirl ad SDK (not here): only the callback interface that MainActivity
// implements.
package com.adwhirl;

public class AdWhirlLayout {
    public interface AdWhirlInterface {
        void adWhirlGeneric();
    }
}
