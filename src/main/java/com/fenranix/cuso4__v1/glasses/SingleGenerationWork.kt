package com.fenranix.cuso4__v1.glasses

import android.net.Uri

import com.fenranix.cuso4__v1.CUSO4Application
import com.fenranix.cuso4__v1.service.GenerationController
import com.fenranix.cuso4__v1.util.CuFileGenerator
import com.fenranix.cuso4__v1.util.ImageProcessor

import java.io.File

internal class SingleGenerationWork(
    private val controller: GlassesSessionController,
    private val photo: File,
    private val app: CUSO4Application,
) : GenerationController.Work {
    override suspend fun run(progress: (Int) -> Unit): CuFileGenerator.CuGenerationResult {
        // A failed crop ends the work at once with success false and error "crop:<step>";
        // generation never runs.
        val ok = when (val result = ImageProcessor.cropAndCache(controller.context, Uri.fromFile(photo))) {
            is ImageProcessor.CropResult.Ok -> result
            is ImageProcessor.CropResult.Fail -> return CuFileGenerator.CuGenerationResult(
                success = false,
                error = "crop:${result.step}",
            )
        }
        // Stores the crop before generating. An earlier crop file is deleted unless it has the
        // same path.
        controller.singlePhoto.attachCrop(File(ok.cachedPath))
        // controller.context must be the CUSO4Application, or the outputDir cast throws. Each output
        // file is registered as a temp file.
        return CuFileGenerator.generateFromUris(
            context = controller.context,
            frames = listOf(
                CuFileGenerator.FrameInfo(
                    uri = ok.cachedUri,
                    displayName = photo.name,
                    delayMs = 1000L,
                ),
            ),
            outputDir = (controller.context as CUSO4Application).cacheDir,
            tier = app.preferenceHelper.getGenTier(),
            allowCompress = app.preferenceHelper.getImageCompress(),
            onProgress = progress,
            onTempFile = { outputFile -> app.registerTempFile(outputFile.absolutePath) },
        )
    }
}
