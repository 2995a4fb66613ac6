/*
 * Exposes one shared translator for the ROUTER_10G layout, whose local and boundary links carry no
 * turn-barrier lists, with one user data category. Its private constructor blocks other instances.
 */
package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.PartitionBlobTranslator;

public class RouterPartitionBlobTranslator10g extends RouterPartitionBlobTranslator implements PartitionBlobTranslator {

  private static PartitionBlobTranslator instance = new RouterPartitionBlobTranslator10g(1);

  private RouterPartitionBlobTranslator10g(int numberUserDataCategories) {
    super(RouterPartitionBlobTranslator.Version.ROUTER_10G, numberUserDataCategories);
  }

  public static PartitionBlobTranslator getPartitionBlobTranslator() { 
    return instance;
  }
  
  
}
