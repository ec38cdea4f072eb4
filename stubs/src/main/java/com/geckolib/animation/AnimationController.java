// Stand-in for GeckoLib's AnimationController: not the real class.
package com.geckolib.animation;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.object.PlayState;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps its triggerable animations by name and the name of the last triggered one. Bakes and
 * plays nothing.
 */
public class AnimationController<T extends GeoAnimatable> {
    private final String name;
    private int transitionTicks;
    private final StateHandler<T> stateHandler;
    private final Map<String, RawAnimation> triggerableAnimations = new LinkedHashMap<>();
    private String triggeredAnimation;
    private RawAnimation currentAnimation;
    private boolean receivesTriggeredAnimations;
    private SoundHandler<T> soundHandler;

    public AnimationController(String name, int transitionTicks, StateHandler<T> stateHandler) {
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.stateHandler = stateHandler;
    }

    public String getName() {
        return name;
    }

    /** Sets how many ticks a change of animation blends over. */
    public AnimationController<T> transitionLength(int ticks) {
        transitionTicks = ticks;
        return this;
    }

    public AnimationController<T> triggerableAnim(String animName, RawAnimation animation) {
        triggerableAnimations.put(animName, animation);
        return this;
    }

    /** Lets this controller also play animations triggered without naming a controller. */
    public AnimationController<T> receiveTriggeredAnimations() {
        receivesTriggeredAnimations = true;
        return this;
    }

    public AnimationController<T> setSoundKeyframeHandler(SoundHandler<T> handler) {
        soundHandler = handler;
        return this;
    }

    /** Starts the named triggerable animation; false when this controller has none by that name. */
    public boolean tryTriggerAnimation(String animName) {
        RawAnimation animation = triggerableAnimations.get(animName);
        if (animation == null) return false;
        triggeredAnimation = animName;
        currentAnimation = animation;
        return true;
    }

    public void stopTriggeredAnimation() {
        triggeredAnimation = null;
    }

    /** The name of the last triggered animation still playing, or null. */
    public String getTriggeredAnimation() {
        return triggeredAnimation;
    }

    /** Runs the state handler once, as a render frame would. A triggered animation wins over it. */
    public PlayState process(T animatable, boolean moving) {
        AnimationTest<T> test = new AnimationTest<>(this, animatable, moving);
        PlayState state = stateHandler.handle(test);
        if (triggeredAnimation != null) {
            currentAnimation = triggerableAnimations.get(triggeredAnimation);
            return PlayState.CONTINUE;
        }
        currentAnimation = state == PlayState.STOP ? null : test.animation;
        return state;
    }

    @FunctionalInterface
    public interface StateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationTest<A> test);
    }

    @FunctionalInterface
    public interface SoundHandler<A extends GeoAnimatable> {
        void handle(SoundKeyframeEvent<A> event);
    }

    /** What a state handler sees for one frame. */
    public static final class AnimationTest<A extends GeoAnimatable> {
        private final AnimationController<A> controller;
        private final A animatable;
        private final boolean moving;
        private RawAnimation animation;

        AnimationTest(AnimationController<A> controller, A animatable, boolean moving) {
            this.controller = controller;
            this.animatable = animatable;
            this.moving = moving;
        }

        public AnimationController<A> controller() {
            return controller;
        }

        public boolean isMoving() {
            return moving;
        }

        public PlayState setAndContinue(RawAnimation animation) {
            this.animation = animation;
            return PlayState.CONTINUE;
        }
    }

    /** A sound keyframe reached while playing; carries the keyframe's data. */
    public record SoundKeyframeEvent<A extends GeoAnimatable>(A animatable, KeyframeData keyframeData) {
    }

    public record KeyframeData(String sound) {
        public String getSound() {
            return sound;
        }
    }
}
