package CGraph;

import Utils.Action;

class GenStoreCollection implements Action,ConstCGraph
 {
 StoreCollection stores;
 GenStoreCollection(StoreCollection stores) { this.stores = stores; }
 /**
  * Needs melnovia already built. It registers the block's store nodes with the collection.
  */
 public final void doWith(Object obj)                      
 {
  CNode cnode = (CNode)obj;
  cnode.melnovia.createStoreNodes();
  stores.add(cnode,cnode.melnovia.StoreNodes);
 }
}
