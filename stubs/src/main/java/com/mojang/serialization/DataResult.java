// Stand-in for DataFixerUpper's DataResult: a success value, or an error message with an optional partial value.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {
    static <R> DataResult<R> success(R result) { return new Success<>(result); }
    static <R> DataResult<R> success(R result, Lifecycle lifecycle) { return new Success<>(result); }
    static <R> DataResult<R> error(Supplier<String> message) { return new Error<>(message, Optional.empty()); }
    static <R> DataResult<R> error(Supplier<String> message, R partial) { return new Error<>(message, Optional.ofNullable(partial)); }
    static <R> DataResult<R> error(Supplier<String> message, R partial, Lifecycle lifecycle) { return error(message, partial); }

    Optional<R> result();
    Optional<Error<R>> error();
    Optional<R> resultOrPartial();
    <T> DataResult<T> map(Function<? super R, ? extends T> function);
    <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function);
    DataResult<R> mapError(UnaryOperator<String> function);
    DataResult<R> setPartial(R partial);
    DataResult<R> promotePartial(Consumer<String> onError);

    default DataResult<R> setPartial(Supplier<R> partial) { return setPartial(partial.get()); }
    default boolean isSuccess() { return this instanceof Success; }
    default boolean isError() { return this instanceof Error; }
    default boolean hasResultOrPartial() { return resultOrPartial().isPresent(); }
    default Optional<R> resultOrPartial(Consumer<String> onError) {
        if (this instanceof Error<R> e) onError.accept(e.message());
        return resultOrPartial();
    }
    default R getOrThrow() { return getOrThrow(IllegalStateException::new); }
    default <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (this instanceof Error<R> e) throw exception.apply(e.message());
        return result().orElseThrow();
    }
    default R getPartialOrThrow() { return getPartialOrThrow(IllegalStateException::new); }
    default <E extends Throwable> R getPartialOrThrow(Function<String, E> exception) throws E {
        Optional<R> value = resultOrPartial();
        if (value.isEmpty()) throw exception.apply(error().map(Error::message).orElse("No value"));
        return value.get();
    }
    default R orElse(R other) { return result().orElse(other); }
    default R orElseGet(Supplier<? extends R> other) { return result().orElseGet(other); }
    default <T> T mapOrElse(Function<? super R, ? extends T> success, Function<? super Error<R>, ? extends T> failure) {
        return this instanceof Success<R> s ? success.apply(s.value()) : failure.apply((Error<R>) this);
    }
    default DataResult<R> ifSuccess(Consumer<? super R> consumer) { result().ifPresent(consumer); return this; }
    default DataResult<R> ifError(Consumer<? super Error<R>> consumer) { error().ifPresent(consumer); return this; }
    default <R2, R3> DataResult<R3> apply2(BiFunction<R, R2, R3> function, DataResult<R2> second) {
        if (this instanceof Success<R> a && second instanceof Success<R2> b) return success(function.apply(a.value(), b.value()));
        String message = (error().map(Error::message).orElse("") + "; " + second.error().map(Error::message).orElse(""))
                .replaceAll("^; |; $", "");
        return error(() -> message);
    }
    default DataResult<R> setLifecycle(Lifecycle lifecycle) { return this; }
    default Lifecycle lifecycle() { return Lifecycle.stable(); }

    record Success<R>(R value) implements DataResult<R> {
        public Optional<R> result() { return Optional.of(value); }
        public Optional<Error<R>> error() { return Optional.empty(); }
        public Optional<R> resultOrPartial() { return Optional.of(value); }
        public <T> DataResult<T> map(Function<? super R, ? extends T> function) { return new Success<>(function.apply(value)); }
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) { return function.apply(value); }
        public DataResult<R> mapError(UnaryOperator<String> function) { return this; }
        public DataResult<R> setPartial(R partial) { return this; }
        public DataResult<R> promotePartial(Consumer<String> onError) { return this; }
    }

    record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) implements DataResult<R> {
        public String message() { return messageSupplier.get(); }
        public Optional<R> result() { return Optional.empty(); }
        public Optional<Error<R>> error() { return Optional.of(this); }
        public Optional<R> resultOrPartial() { return partialValue; }
        public <T> DataResult<T> map(Function<? super R, ? extends T> function) { return new Error<>(messageSupplier, partialValue.map(function)); }
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
            if (partialValue.isEmpty()) return new Error<>(messageSupplier, Optional.empty());
            DataResult<T> next = function.apply(partialValue.get());
            return switch (next) {
                case Success<T> s -> new Error<>(messageSupplier, Optional.of(s.value()));
                case Error<T> e -> new Error<>(() -> message() + "; " + e.message(), e.partialValue());
            };
        }
        public DataResult<R> mapError(UnaryOperator<String> function) { return new Error<>(() -> function.apply(message()), partialValue); }
        public DataResult<R> setPartial(R partial) { return new Error<>(messageSupplier, Optional.ofNullable(partial)); }
        public DataResult<R> promotePartial(Consumer<String> onError) {
            onError.accept(message());
            return partialValue.<DataResult<R>>map(Success::new).orElse(this);
        }
        @Override public String toString() { return "DataResult.Error['" + message() + "'" + partialValue.map(p -> ": " + p).orElse("") + "]"; }
    }
}
