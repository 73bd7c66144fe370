package com.teldeto.momolandbaam;

			final class Audio359342_InfoDownloadCallback implements InfoDownloadTask.ResultCallback {

				final Audio359342 owner;
				final AudioItem item;

				Audio359342_InfoDownloadCallback(Audio359342 owner1, AudioItem audioitem)
				{
					super();
					this.owner = owner1;
					this.item = audioitem;
				}
				
				@Override
				public void onResult(LoadResult result)
				{
					this.owner.infoDownloadComplete(item, result);
				}

				@Override
				public void onError(String html, int errCode)
				{
					// Only error codes -3 and -1 keep the returned HTML on the owner. Other errors
					// are dropped without any effect.
					if((errCode == -3) || 
					   (errCode == -1))
					{
						this.owner.lastBadHtml = html;
					}
				}
			}
