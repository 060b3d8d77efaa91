package dorlavex.terrain3d;

/**
 * What the nodes of a layer's tree report while the tree is adjusted: node loads started and
 * finished, the drawn nodes, and how many more loads may start.
 */
interface CAdjustTreeListen
{
    void AdjustTree_NodeLoad(String Id);
    void AdjustTree_NodeLoadCompleted(String Id);
    int AdjustTree_NodeRemainingCount();
    void AdjustTree_UpdateDrawNodes(CUpdateData UpdateData);
    boolean AdjustTree_IsDrawNode(String NodeId);
    long AdjustTree_GetDrawNodeCount();
}
