// Stand-in for NeoForge's InputEvent: raw mouse and key input; MouseButton.Pre can be cancelled.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    public abstract static class MouseButton extends InputEvent {
        /**
         * The modifiers are stored, but unlike NeoForge's getModifiers() they cannot be read here.
         */
        private final int button, action, modifiers;

        protected MouseButton(int button, int action, int modifiers) {
            this.button = button;
            this.action = action;
            this.modifiers = modifiers;
        }
        public int getButton() { return button; }
        /** 1 = press, 0 = release. */
        public int getAction() { return action; }

        public static class Pre extends MouseButton implements ICancellableEvent {
            public Pre(int button, int action, int modifiers) { super(button, action, modifiers); }
        }
    }
}
