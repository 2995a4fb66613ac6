/*
 * Exposes one shared translator for the ROUTER_11G layout, which reads turn-barrier lists on local
 * and boundary links, with one user data category. Its private constructor blocks other instances.
 */
package oracle.spatial.router.ndm;

import oracle.spatial.network.lod.PartitionBlobTranslator;

public class RouterPartitionBlobTranslator11gR2 extends RouterPartitionBlobTranslator implements PartitionBlobTranslator {

  private static PartitionBlobTranslator instance = new RouterPartitionBlobTranslator11gR2(1);

  private RouterPartitionBlobTranslator11gR2(int numberUserDataCategories) {
    super(RouterPartitionBlobTranslator.Version.ROUTER_11G, numberUserDataCategories);
  }

  public static PartitionBlobTranslator getPartitionBlobTranslator() { 
    return instance;
  }
  
  
}
