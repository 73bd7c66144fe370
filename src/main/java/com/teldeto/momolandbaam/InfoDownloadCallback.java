/*
 * Relays a background info download for one AudioItem to its owner: a result goes to
 * infoDownloadComplete, while page errors store the HTML in lastBadHtml.
 */
package com.teldeto.momolandbaam;

/**
 * Callback implementation for handling results of background loading of an {@linkplain AudioItem}'s info.
 */
final class InfoDownloadCallback implements InfoDownloadTask.ResultCallback
{
  final Audio359377 owner;
  final AudioItem item;

  InfoDownloadCallback(Audio359377 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(LoadResult result)
  {
    owner.infoDownloadComplete(item, result);
  }

  @Override
  public final void onError(String html, int status)
  {
    switch (status)
    {
      // Any other error status is dropped without a trace.
      case InfoDownloadTask.ERROR_BAD_PAGE:
      case InfoDownloadTask.ERROR_NO_PAGE:
        owner.lastBadHtml = html;
        break;
    }
  }
}
