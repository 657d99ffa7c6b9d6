package app.mlkit.internal;

import java.util.Iterator;

/**
 * Set view whose membership is decided by the backing map and whose iteration follows the backing list.
 */
public final class ImmutableEntrySet extends k_2
{

   public final transient j_2 map;

   public final transient h_2 entries;

   public ImmutableEntrySet( j_2 immutableMap, AlternatingArrayList alternatingArrayList )
   {
      this.map = immutableMap;
      this.entries = alternatingArrayList;
   }

   /**
    * Membership goes by key lookup: an object whose map value is null counts as absent.
    */
   @Override
   public final boolean contains( Object object )
   {
      return map.get( object ) != null;
   }

   @Override
   public final Iterator iterator()
   {
      return entries.listIterator( 0 );
   }

   @Override
   public final int j( Object[] objArr )
   {
      return entries.j( objArr );
   }

   /**
    * Size is read from the map, not the list, and the cast fails unless the map is a q_2.
    */
   @Override
   public final int size()
   {
      return ((q_2) map).i;
   }
}
