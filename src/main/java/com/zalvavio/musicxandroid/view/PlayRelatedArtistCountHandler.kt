/*
 * Builds and shows a related-music dialog once an artist track count arrives. invoke runs the
 * album, composer and genre count queries, each starting inside the previous query's callback, so
 * the dialog is built only after all four counts are known. The dialog offers two spinners, a
 * category with its track count and a play mode, and is shown with a PlayRelatedAction that
 * receives this handler, the dialog and both lists.
 */
package com.zalvavio.musicxandroid.view

import com.zalvavio.musicxandroid.R
import com.zalvavio.musicxandroid.dialog.FormDialog
import com.zalvavio.musicxandroid.fragment.view.FormView

class PlayRelatedArtistCountHandler(
    val queueView: PlayQueueView,
    private val getAlbumSongCount: AlbumCountQuery,
    private val getComposerSongCount: ComposerCountQuery,
    private val getGenreSongCount: GenreCountQuery,
    val albumId: Int,
    val composerId: Int,
    val genreId: Int,
    val artistId: Int
) : (Int) -> Unit {

    override fun invoke(artistCount: Int) {
        // The queries are nested rather than run in parallel: the composer query starts only after
        // the album count is delivered, and the genre query only after the composer count.
        getAlbumSongCount {albumCount ->
            getComposerSongCount {composerCount ->
                getGenreSongCount { genreCount ->
                    val formDialog = FormDialog(queueView.context, queueView.context.getString(
                            R.string.Related_Music),
                            queueView.context.getString(R.string.Play),
                            queueView.context.getString(R.string.Cancel)
                    )
                    val formView: FormView = formDialog.formView
                    // Category order is artist, album, composer, genre; with artistCount 12 the
                    // first row reads the Same_Artist text, then " : 12 ", then the Tracks text.
                    val categoryList = arrayListOf<String>().also {
                        it.addAll(arrayOf<String>(
                                queueView.context.getString(R.string.Same_Artist) + " : " + artistCount + " " + queueView.context.getString(R.string.Tracks),
                                queueView.context.getString(R.string.Same_Album) + " : " + albumCount + " " + queueView.context.getString(R.string.Tracks),
                                queueView.context.getString(R.string.Same_Composer) + " : " + composerCount + " " + queueView.context.getString(R.string.Tracks),
                                queueView.context.getString(R.string.Same_Genre) + " : " + genreCount + " " + queueView.context.getString(R.string.Tracks)
                            )
                        )
                    }
                    // Index 0 preselects the same-artist row; the label argument is empty.
                    formView.addSpinner("", "Category", categoryList, 0)
                    val playList = arrayListOf<String>().also {
                        it.addAll(arrayOf<String>(
                            queueView.context.getString(R.string.Play_Now),
                            queueView.context.getString(R.string.Play_Last),
                            queueView.context.getString(R.string.Play_Next)))
                    }
                    formView.addSpinner("", "Play", playList, 0)

                    // Define callback lambda function
                    formDialog.show(PlayRelatedAction(
                        this, formDialog, categoryList, playList))
                }
            }
        }
    }
}
