/*
 * Holds a context, an ApkProfile serializer, a newsroom store and a URI-keyed map of deserialized
 * objects, but declares no methods, so the only behaviour here is creating the class logger.
 */
package com.peltara.newsroom

import android.content.Context
import com.peltara.newsroom.investigation.IProfileSerializer
import com.peltara.newsroom.investigation.apk.ApkProfile
import com.peltara.newsroom.storage.INewsroomStore
import com.peltara.shaded.slf4j.Logger
import com.peltara.shaded.slf4j.LoggerFactory
import java.net.URI

public class ApkProfileSyncer(private val context:Context,
                              private val serializer : IProfileSerializer<ApkProfile>,
                              private val newsroomStore: INewsroomStore,
                              private val deserializedByUri:HashMap<URI, *>
) {


	companion object {
		private val logger : Logger = LoggerFactory.getLogger(ApkProfileSyncer::class.java)
	}

}
