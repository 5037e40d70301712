package com.atlassian.jirafisheyeplugin.domain.fisheye;

/**
 * Builds a FishEye instance from the attributes of another, with the server's state changed.
 */
public class FishEyeInstanceBuilder
{
    private final FishEyeInstance original;
    private boolean cru;
    private boolean cruStandalone;
    private boolean hasBeenInitialised;

    private FishEyeInstanceBuilder(FishEyeInstance original)
    {
        this.original = original;
        this.cru = original.isCru();
        this.cruStandalone = original.isCruStandalone();
        this.hasBeenInitialised = original.isHasBeenInitialised();
    }

    public static FishEyeInstanceBuilder copyOf(FishEyeInstance instance)
    {
        return new FishEyeInstanceBuilder(instance);
    }

    /** Sets whether the server runs Crucible, and whether it runs it without FishEye. */
    public FishEyeInstanceBuilder crucible(boolean isCru, boolean isCruStandalone)
    {
        this.cru = isCru;
        this.cruStandalone = isCruStandalone;
        return this;
    }

    /** Marks the server's details as read from it. */
    public FishEyeInstanceBuilder initialised()
    {
        this.hasBeenInitialised = true;
        return this;
    }

    /**
     * @return a new instance with every attribute of the original but those changed here
     */
    public FishEyeInstance build()
    {
        return new FishEyeInstanceImpl(original.getName(), cru, cruStandalone, original.getUrl(), original.getApiUrl(),
                original.getCharset(), original.getSocketTimeout(), original.getConnectionTimeout(), original.getApplicationId(),
                hasBeenInitialised);
    }
}
