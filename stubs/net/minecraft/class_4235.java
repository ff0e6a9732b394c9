// Stand-in for the game's sound channel: sources are made at once, on the caller's thread.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public class class_4235 {
    public final List<class_4224> sources = new ArrayList<>();

    public CompletableFuture<class_4236> method_19723(class_4225.class_4105 mode) {
        class_4224 source = new class_4224();
        this.sources.add(source);
        return CompletableFuture.completedFuture(new class_4236(source));
    }

    public void method_19722() {
        this.sources.forEach(class_4224::method_19658);
    }

    public static final class class_4236 {
        private final class_4224 source;

        class_4236(class_4224 source) {
            this.source = source;
        }

        public boolean method_19732() {
            return this.source.method_19656();
        }

        public void method_19735(Consumer<class_4224> action) {
            // Runs the action at once on the caller's thread; the game's manager hands it to the
            // sound executor.
            action.accept(this.source);
        }
    }
}
