/*
 * Routes the outcome of an InfoDownloadTask for one item back to its Audio359366 screen. A result
 * goes to infoDownloadComplete along with the item; page errors leave the HTML in lastBadHtml.
 */
package com.teldeto.momolandbaam;

			final class Audio359366_InfoDownloadCallback implements InfoDownloadTask.ResultCallback {

				final Audio359366 owner;
				final AudioItem item;

				Audio359366_InfoDownloadCallback(Audio359366 owner, AudioItem item)
				{
					super();
					this.owner = owner;
					this.item = item;
				}
				
				@Override
				public void onResult(LoadResult result)
				{
					// The item is the one captured at construction, so each download reports for
					// the item it was started for.
					this.owner.infoDownloadComplete(item, result);
				}

				@Override
				public void onError(String html, int errCode)
				{
					// Only ERROR_BAD_PAGE and ERROR_NO_PAGE keep the returned HTML on the owner. Other
					// errors are dropped without any effect.
					if((errCode == InfoDownloadTask.ERROR_BAD_PAGE) || 
					   (errCode == InfoDownloadTask.ERROR_NO_PAGE))
					{
						this.owner.lastBadHtml = html;
					}
				}
			}
