// Stand-in for DataFixerUpper's Products: not the real class.
package com.mojang.datafixers;

import com.mojang.datafixers.util.*;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.BiFunction;
import java.util.function.Function;
import net.minecraft.nbt.CompoundTag;

/** The fields gathered by RecordCodecBuilder.Instance.group, waiting for the constructor in apply. */
public final class Products {
    private Products() {
    }

    public static final class P2<O, T1, T2> {
        private final RecordCodecBuilder<O, T1> t1;
        private final RecordCodecBuilder<O, T2> t2;

        public P2(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2) {
            this.t1 = t1;
            this.t2 = t2;
        }

        /**
         * The instance argument is ignored here and in every apply of this stub. DataFixerUpper's
         * Products.P2.apply passes the function through the given Applicative and is generic in
         * its result type R. This one always yields a RecordCodecBuilder of O, whose codec writes
         * t1 and then t2 and builds the value from both decoded fields.
         */
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, BiFunction<T1, T2, O> constructor) {
            return RecordCodecBuilder.of(Function.identity(), new MapCodec<O>() {
                @Override
                public void encodeInto(O value, CompoundTag map) {
                    t1.encodeField(value, map);
                    t2.encodeField(value, map);
                }

                @Override
                public O decodeFrom(CompoundTag map) {
                    return constructor.apply(t1.decodeField(map), t2.decodeField(map));
                }
            });
        }
    }

    public static final class P3<O, T1, T2, T3> {
        private final RecordCodecBuilder<O, T1> t1;
        private final RecordCodecBuilder<O, T2> t2;
        private final RecordCodecBuilder<O, T3> t3;

        public P3(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3) {
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
        }

        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function3<T1, T2, T3, O> constructor) {
            return RecordCodecBuilder.of(Function.identity(), new MapCodec<O>() {
                @Override
                public void encodeInto(O value, CompoundTag map) {
                    t1.encodeField(value, map);
                    t2.encodeField(value, map);
                    t3.encodeField(value, map);
                }

                @Override
                public O decodeFrom(CompoundTag map) {
                    return constructor.apply(t1.decodeField(map), t2.decodeField(map), t3.decodeField(map));
                }
            });
        }
    }

    public static final class P4<O, T1, T2, T3, T4> {
        private final RecordCodecBuilder<O, T1> t1;
        private final RecordCodecBuilder<O, T2> t2;
        private final RecordCodecBuilder<O, T3> t3;
        private final RecordCodecBuilder<O, T4> t4;

        public P4(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4) {
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
            this.t4 = t4;
        }

        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function4<T1, T2, T3, T4, O> constructor) {
            return RecordCodecBuilder.of(Function.identity(), new MapCodec<O>() {
                @Override
                public void encodeInto(O value, CompoundTag map) {
                    t1.encodeField(value, map);
                    t2.encodeField(value, map);
                    t3.encodeField(value, map);
                    t4.encodeField(value, map);
                }

                @Override
                public O decodeFrom(CompoundTag map) {
                    return constructor.apply(t1.decodeField(map), t2.decodeField(map), t3.decodeField(map), t4.decodeField(map));
                }
            });
        }
    }

    public static final class P5<O, T1, T2, T3, T4, T5> {
        private final RecordCodecBuilder<O, T1> t1;
        private final RecordCodecBuilder<O, T2> t2;
        private final RecordCodecBuilder<O, T3> t3;
        private final RecordCodecBuilder<O, T4> t4;
        private final RecordCodecBuilder<O, T5> t5;

        public P5(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5) {
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
            this.t4 = t4;
            this.t5 = t5;
        }

        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function5<T1, T2, T3, T4, T5, O> constructor) {
            return RecordCodecBuilder.of(Function.identity(), new MapCodec<O>() {
                @Override
                public void encodeInto(O value, CompoundTag map) {
                    t1.encodeField(value, map);
                    t2.encodeField(value, map);
                    t3.encodeField(value, map);
                    t4.encodeField(value, map);
                    t5.encodeField(value, map);
                }

                @Override
                public O decodeFrom(CompoundTag map) {
                    return constructor.apply(t1.decodeField(map), t2.decodeField(map), t3.decodeField(map), t4.decodeField(map), t5.decodeField(map));
                }
            });
        }
    }

    public static final class P6<O, T1, T2, T3, T4, T5, T6> {
        private final RecordCodecBuilder<O, T1> t1;
        private final RecordCodecBuilder<O, T2> t2;
        private final RecordCodecBuilder<O, T3> t3;
        private final RecordCodecBuilder<O, T4> t4;
        private final RecordCodecBuilder<O, T5> t5;
        private final RecordCodecBuilder<O, T6> t6;

        public P6(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6) {
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
            this.t4 = t4;
            this.t5 = t5;
            this.t6 = t6;
        }

        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function6<T1, T2, T3, T4, T5, T6, O> constructor) {
            return RecordCodecBuilder.of(Function.identity(), new MapCodec<O>() {
                @Override
                public void encodeInto(O value, CompoundTag map) {
                    t1.encodeField(value, map);
                    t2.encodeField(value, map);
                    t3.encodeField(value, map);
                    t4.encodeField(value, map);
                    t5.encodeField(value, map);
                    t6.encodeField(value, map);
                }

                @Override
                public O decodeFrom(CompoundTag map) {
                    return constructor.apply(t1.decodeField(map), t2.decodeField(map), t3.decodeField(map), t4.decodeField(map), t5.decodeField(map), t6.decodeField(map));
                }
            });
        }
    }

    public static final class P7<O, T1, T2, T3, T4, T5, T6, T7> {
        private final RecordCodecBuilder<O, T1> t1;
        private final RecordCodecBuilder<O, T2> t2;
        private final RecordCodecBuilder<O, T3> t3;
        private final RecordCodecBuilder<O, T4> t4;
        private final RecordCodecBuilder<O, T5> t5;
        private final RecordCodecBuilder<O, T6> t6;
        private final RecordCodecBuilder<O, T7> t7;

        public P7(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7) {
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
            this.t4 = t4;
            this.t5 = t5;
            this.t6 = t6;
            this.t7 = t7;
        }

        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function7<T1, T2, T3, T4, T5, T6, T7, O> constructor) {
            return RecordCodecBuilder.of(Function.identity(), new MapCodec<O>() {
                @Override
                public void encodeInto(O value, CompoundTag map) {
                    t1.encodeField(value, map);
                    t2.encodeField(value, map);
                    t3.encodeField(value, map);
                    t4.encodeField(value, map);
                    t5.encodeField(value, map);
                    t6.encodeField(value, map);
                    t7.encodeField(value, map);
                }

                @Override
                public O decodeFrom(CompoundTag map) {
                    return constructor.apply(t1.decodeField(map), t2.decodeField(map), t3.decodeField(map), t4.decodeField(map), t5.decodeField(map), t6.decodeField(map), t7.decodeField(map));
                }
            });
        }
    }

    public static final class P8<O, T1, T2, T3, T4, T5, T6, T7, T8> {
        private final RecordCodecBuilder<O, T1> t1;
        private final RecordCodecBuilder<O, T2> t2;
        private final RecordCodecBuilder<O, T3> t3;
        private final RecordCodecBuilder<O, T4> t4;
        private final RecordCodecBuilder<O, T5> t5;
        private final RecordCodecBuilder<O, T6> t6;
        private final RecordCodecBuilder<O, T7> t7;
        private final RecordCodecBuilder<O, T8> t8;

        public P8(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8) {
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
            this.t4 = t4;
            this.t5 = t5;
            this.t6 = t6;
            this.t7 = t7;
            this.t8 = t8;
        }

        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function8<T1, T2, T3, T4, T5, T6, T7, T8, O> constructor) {
            return RecordCodecBuilder.of(Function.identity(), new MapCodec<O>() {
                @Override
                public void encodeInto(O value, CompoundTag map) {
                    t1.encodeField(value, map);
                    t2.encodeField(value, map);
                    t3.encodeField(value, map);
                    t4.encodeField(value, map);
                    t5.encodeField(value, map);
                    t6.encodeField(value, map);
                    t7.encodeField(value, map);
                    t8.encodeField(value, map);
                }

                @Override
                public O decodeFrom(CompoundTag map) {
                    return constructor.apply(t1.decodeField(map), t2.decodeField(map), t3.decodeField(map), t4.decodeField(map), t5.decodeField(map), t6.decodeField(map), t7.decodeField(map), t8.decodeField(map));
                }
            });
        }
    }

    public static final class P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9> {
        private final RecordCodecBuilder<O, T1> t1;
        private final RecordCodecBuilder<O, T2> t2;
        private final RecordCodecBuilder<O, T3> t3;
        private final RecordCodecBuilder<O, T4> t4;
        private final RecordCodecBuilder<O, T5> t5;
        private final RecordCodecBuilder<O, T6> t6;
        private final RecordCodecBuilder<O, T7> t7;
        private final RecordCodecBuilder<O, T8> t8;
        private final RecordCodecBuilder<O, T9> t9;

        public P9(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8, RecordCodecBuilder<O, T9> t9) {
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
            this.t4 = t4;
            this.t5 = t5;
            this.t6 = t6;
            this.t7 = t7;
            this.t8 = t8;
            this.t9 = t9;
        }

        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, O> constructor) {
            return RecordCodecBuilder.of(Function.identity(), new MapCodec<O>() {
                @Override
                public void encodeInto(O value, CompoundTag map) {
                    t1.encodeField(value, map);
                    t2.encodeField(value, map);
                    t3.encodeField(value, map);
                    t4.encodeField(value, map);
                    t5.encodeField(value, map);
                    t6.encodeField(value, map);
                    t7.encodeField(value, map);
                    t8.encodeField(value, map);
                    t9.encodeField(value, map);
                }

                @Override
                public O decodeFrom(CompoundTag map) {
                    return constructor.apply(t1.decodeField(map), t2.decodeField(map), t3.decodeField(map), t4.decodeField(map), t5.decodeField(map), t6.decodeField(map), t7.decodeField(map), t8.decodeField(map), t9.decodeField(map));
                }
            });
        }
    }

    /**
     * This stub defines no P10 and goes from P9 straight to P11, while DataFixerUpper's Products
     * has a class for each arity from P1 to P16.
     */
    public static final class P11<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> {
        private final RecordCodecBuilder<O, T1> t1;
        private final RecordCodecBuilder<O, T2> t2;
        private final RecordCodecBuilder<O, T3> t3;
        private final RecordCodecBuilder<O, T4> t4;
        private final RecordCodecBuilder<O, T5> t5;
        private final RecordCodecBuilder<O, T6> t6;
        private final RecordCodecBuilder<O, T7> t7;
        private final RecordCodecBuilder<O, T8> t8;
        private final RecordCodecBuilder<O, T9> t9;
        private final RecordCodecBuilder<O, T10> t10;
        private final RecordCodecBuilder<O, T11> t11;

        public P11(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2, RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6, RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8, RecordCodecBuilder<O, T9> t9, RecordCodecBuilder<O, T10> t10, RecordCodecBuilder<O, T11> t11) {
            this.t1 = t1;
            this.t2 = t2;
            this.t3 = t3;
            this.t4 = t4;
            this.t5 = t5;
            this.t6 = t6;
            this.t7 = t7;
            this.t8 = t8;
            this.t9 = t9;
            this.t10 = t10;
            this.t11 = t11;
        }

        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, O> constructor) {
            return RecordCodecBuilder.of(Function.identity(), new MapCodec<O>() {
                @Override
                public void encodeInto(O value, CompoundTag map) {
                    t1.encodeField(value, map);
                    t2.encodeField(value, map);
                    t3.encodeField(value, map);
                    t4.encodeField(value, map);
                    t5.encodeField(value, map);
                    t6.encodeField(value, map);
                    t7.encodeField(value, map);
                    t8.encodeField(value, map);
                    t9.encodeField(value, map);
                    t10.encodeField(value, map);
                    t11.encodeField(value, map);
                }

                @Override
                public O decodeFrom(CompoundTag map) {
                    return constructor.apply(t1.decodeField(map), t2.decodeField(map), t3.decodeField(map), t4.decodeField(map), t5.decodeField(map), t6.decodeField(map), t7.decodeField(map), t8.decodeField(map), t9.decodeField(map), t10.decodeField(map), t11.decodeField(map));
                }
            });
        }
    }

}
