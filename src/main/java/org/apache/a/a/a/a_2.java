/*
 * Builds an int hash by folding values into c with c = c * b + v, in the order the values are
 * appended. Each a(...) overload returns this so calls can be chained, and a() or hashCode() reads
 * the running total. For example, with the defaults a(5).a(3) gives 17*37+5 = 634, then 634*37+3 =
 * 23461. Arithmetic wraps on int overflow, and the same values in a different order give a
 * different result.
 */
package org.apache.a.a.a;

import java.util.Set;

public class a_2 {
    private static final ThreadLocal<Set<Object>> a = new ThreadLocal();
    /**
     * Multiplier, fixed for the lifetime of the builder.
     */
    private final int b;
    /**
     * Running total, mutated by every append.
     */
    private int c;

    /**
     * The default start value is 17 and the default multiplier is 37.
     */
    public a_2() {
        this.c = 0;
        this.b = 37;
        this.c = 17;
    }

    /**
     * Both arguments must be odd. Each condition is passed, with its message, to the check in
     * org.apache.a.a.a_2.
     */
    public a_2(int initialValue, int multiplier) {
        this.c = 0;
        org.apache.a.a.a_2.a(initialValue % 2 != 0, "HashCodeBuilder requires an odd initial value");
        org.apache.a.a.a_2.a(multiplier % 2 != 0, "HashCodeBuilder requires an odd multiplier");
        this.b = multiplier;
        this.c = initialValue;
    }

    public int a() {
        return this.c;
    }

    public a_2 a(byte value) {
        this.c = this.c * this.b + value;
        return this;
    }

    public a_2 a(char value) {
        this.c = this.c * this.b + value;
        return this;
    }

    public a_2 a(double value) {
        // A double goes through its raw IEEE bits and is then folded like a long.
        return this.a(Double.doubleToLongBits(value));
    }

    public a_2 a(float value) {
        this.c = this.c * this.b + Float.floatToIntBits(value);
        return this;
    }

    public a_2 a(int value) {
        this.c = this.c * this.b + value;
        return this;
    }

    public a_2 a(long value) {
        // >> binds tighter than ^, so the high 32 bits are XORed onto the low 32 before the int
        // cast. For example, a value of 1L<<32 contributes 1.
        this.c = this.c * this.b + (int)(value ^ value >> 32);
        return this;
    }

    public a_2 a(Object object) {
        if (object == null) {
            // A null value adds nothing but still advances the total by one multiply. With the
            // defaults this gives 17*37 = 629.
            this.c *= this.b;
        } else if (object.getClass().isArray()) {
            if (object instanceof long[]) {
                this.a((long[])((long[])object));
            } else if (object instanceof int[]) {
                this.a((int[])((int[])object));
            } else if (object instanceof short[]) {
                this.a((short[])((short[])object));
            } else if (object instanceof char[]) {
                this.a((char[])((char[])object));
            } else if (object instanceof byte[]) {
                this.a((byte[])((byte[])object));
            } else if (object instanceof double[]) {
                this.a((double[])((double[])object));
            } else if (object instanceof float[]) {
                this.a((float[])((float[])object));
            } else if (object instanceof boolean[]) {
                this.a((boolean[])((boolean[])object));
            } else {
                this.a((Object[])((Object[])object));
            }
        } else {
            this.c = this.c * this.b + object.hashCode();
        }

        return this;
    }

    public a_2 a(short value) {
        this.c = this.c * this.b + value;
        return this;
    }

    public a_2 a(boolean value) {
        // true adds 0 and false adds 1.
        this.c = this.c * this.b + (value ? 0 : 1);
        return this;
    }

    public a_2 a(byte[] values) {
        if (values == null) {
            // A null array multiplies once, like a null object. An empty array leaves the total
            // unchanged because the loop never runs.
            this.c *= this.b;
        } else {
            byte[] array = values;
            int length = values.length;

            for(int index = 0; index < length; ++index) {
                byte element = array[index];
                this.a(element);
            }
        }

        return this;
    }

    public a_2 a(char[] values) {
        if (values == null) {
            this.c *= this.b;
        } else {
            char[] array = values;
            int length = values.length;

            for(int index = 0; index < length; ++index) {
                char element = array[index];
                this.a(element);
            }
        }

        return this;
    }

    public a_2 a(double[] values) {
        if (values == null) {
            this.c *= this.b;
        } else {
            double[] array = values;
            int length = values.length;

            for(int index = 0; index < length; ++index) {
                double element = array[index];
                this.a(element);
            }
        }

        return this;
    }

    public a_2 a(float[] values) {
        if (values == null) {
            this.c *= this.b;
        } else {
            float[] array = values;
            int length = values.length;

            for(int index = 0; index < length; ++index) {
                float element = array[index];
                this.a(element);
            }
        }

        return this;
    }

    public a_2 a(int[] values) {
        if (values == null) {
            this.c *= this.b;
        } else {
            int[] array = values;
            int length = values.length;

            for(int index = 0; index < length; ++index) {
                int element = array[index];
                this.a(element);
            }
        }

        return this;
    }

    public a_2 a(long[] values) {
        if (values == null) {
            this.c *= this.b;
        } else {
            long[] array = values;
            int length = values.length;

            for(int index = 0; index < length; ++index) {
                long element = array[index];
                this.a(element);
            }
        }

        return this;
    }

    public a_2 a(Object[] values) {
        if (values == null) {
            this.c *= this.b;
        } else {
            Object[] array = values;
            int length = values.length;

            for(int index = 0; index < length; ++index) {
                Object element = array[index];
                this.a(element);
            }
        }

        return this;
    }

    public a_2 a(short[] values) {
        if (values == null) {
            this.c *= this.b;
        } else {
            short[] array = values;
            int length = values.length;

            for(int index = 0; index < length; ++index) {
                short element = array[index];
                this.a(element);
            }
        }

        return this;
    }

    public a_2 a(boolean[] values) {
        if (values == null) {
            this.c *= this.b;
        } else {
            boolean[] array = values;
            int length = values.length;

            for(int index = 0; index < length; ++index) {
                boolean element = array[index];
                this.a(element);
            }
        }

        return this;
    }

    @Override
    public int hashCode() {
        // Returns the current total, so the value changes if more values are appended later.
        return this.a();
    }
}
