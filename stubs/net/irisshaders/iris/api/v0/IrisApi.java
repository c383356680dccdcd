/* Stand-in for the Iris shaders mod's public API class (host stub for building and testing hpslib; not Iris's code). */
package net.irisshaders.iris.api.v0;

/** Answers whether a shader pack is in use; the host's part sets it. */
public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();
    public static volatile boolean shaderPackInUse;

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return shaderPackInUse;
    }
}
