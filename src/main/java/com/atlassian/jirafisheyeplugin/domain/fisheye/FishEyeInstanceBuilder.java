package com.atlassian.jirafisheyeplugin.domain.fisheye;

/**
 * Builds a FishEye instance from the attributes of another.
 */
public class FishEyeInstanceBuilder
{
    private final FishEyeInstance original;

    private FishEyeInstanceBuilder(FishEyeInstance original)
    {
        this.original = original;
    }

    public static FishEyeInstanceBuilder copyOf(FishEyeInstance instance)
    {
        return new FishEyeInstanceBuilder(instance);
    }

    /**
     * @return a new instance with every attribute of the original
     */
    public FishEyeInstance build()
    {
        return new FishEyeInstanceImpl(original.getName(), original.isCru(), original.isCruStandalone(), original.getUrl(),
                original.getApiUrl(), original.getCharset(), original.getSocketTimeout(), original.getConnectionTimeout(),
                original.getApplicationId(), original.isHasBeenInitialised());
    }
}
