/*
 * Exposes a read-only list of length elements, where element i is read from slot offset + 2*i of
 * the backing array that the constructor received.
 */
package app.mlkit.internal;

/**
 * Read-only list over every second element of an array, starting at an offset.
 */
public final class AlternatingArrayList extends h_2
{

   public final transient Object[] elements;

   public final transient int offset;

   public final transient int length;

   public AlternatingArrayList( int offset, int length, Object[] elements )
   {
      this.elements = elements;
      this.offset = offset;
      this.length = length;
   }

   @Override
   public final Object get( int i )
   {
      g5.r_2.n( i, this.length );
      // With offset 1, index 2 reads slot 1 + 2 + 2 = 5.
      Object obj = this.elements[i + i + this.offset];
      // A null slot throws NullPointerException here instead of being returned.
      obj.getClass();
      return obj;
   }

   @Override
   public final int size()
   {
      return this.length;
   }
}
