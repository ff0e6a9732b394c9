// Stand-in for the game's sound engine: only its run mode.
package net.minecraft;

public final class class_4225 {
    public enum class_4105 {
        field_18353
    }
}
