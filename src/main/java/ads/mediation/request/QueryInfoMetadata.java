/*
 * Mutable holder for an ad query's placement, ad unit ID, query info, format and nullable flags;
 * AdError reads placement and adUnitId from it.
 */
package ads.mediation.request;

public class QueryInfoMetadata {
  public QueryInfoMetadata(String placement, String adUnitId, String queryInfo, String adFormat,
      Integer requestFlags) {
    this.placement = placement;
    this.adUnitId = adUnitId;
    this.queryInfo = queryInfo;
    this.adFormat = adFormat;
    this.requestFlags = requestFlags;
  }

  public String placement;
  public String adUnitId;
  public String queryInfo;
  public String adFormat;
  public Integer requestFlags;
}
