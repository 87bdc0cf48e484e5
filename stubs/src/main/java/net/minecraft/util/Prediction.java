// Stand-in for Minecraft's Prediction: whether an action was also predicted on the client.
package net.minecraft.util;

public enum Prediction {
    SERVER_ONLY, PREDICTED
}
