/*
 * Builds ad mediation errors in the GMA domain; the factories read placement and ad unit ID from
 * query metadata and tag each error as an internal load or show failure.
 */
package ads.mediation.core;

import ads.mediation.request.QueryInfoMetadata;

/**
 * Mediation error details related to ads.
 */
public class AdError extends MediationError {

  /**
   * Passes a null description, so getDescription returns null for errors built this way.
   */
  public AdError(AdErrorCategory category, Object... errorArguments) {
    super(category, null, errorArguments);
  }

  public AdError(AdErrorCategory category, String description, Object... errorArguments) {
    super(category, description, errorArguments);
  }

  /**
   * The metadata must be non-null, because its placement is read for the message.
   */
  public static AdError forMissingMetadata(QueryInfoMetadata queryInfoMetadata) {
    String description =
        String.format("Missing queryInfoMetadata for ad %s", queryInfoMetadata.placement);
    return loadError(queryInfoMetadata, description);
  }

  public static AdError forNotLoaded(QueryInfoMetadata queryInfoMetadata) {
    String description =
        String.format("Cannot show ad that is not loaded for placement %s",
            queryInfoMetadata.placement);
    return showError(queryInfoMetadata, description);
  }

  /**
   * The arguments are placement, ad unit ID and description, in that order, so the description
   * appears both as text and as the third argument.
   */
  public static AdError loadError(QueryInfoMetadata queryInfoMetadata, String description) {
    return new AdError(AdErrorCategory.INTERNAL_LOAD_ERROR, description,
        queryInfoMetadata.placement, queryInfoMetadata.adUnitId, description);
  }

  public static AdError showError(QueryInfoMetadata queryInfoMetadata, String description) {
    return new AdError(AdErrorCategory.INTERNAL_SHOW_ERROR, description,
        queryInfoMetadata.placement, queryInfoMetadata.adUnitId, description);
  }

  @Override
  public String getDomain() {
    return "GMA";
  }
}
