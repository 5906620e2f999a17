package com.lantavia.antivirus.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.navArgs
import app.main.findNavControllerOrNull
import app.ui.binding.FragmentAboutBinding
import app.settings2.AboutFragmentArgs
import com.squareup.phrase.Phrase
import com.lantavia.antivirus.R
import java.util.Calendar

class AboutFragment : Fragment() {
    private var _binding: FragmentAboutBinding? = null
    private val viewModel: AboutFragmentArgs by navArgs()
    private val binding
        get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentAboutBinding.inflate(inflater, container, false)

        binding.version.text = viewModel.versionName

        binding.copyright.text = Phrase.from(context, R.string.copyright)
            .put("current_year", Calendar.getInstance().get(Calendar.YEAR)).format()

        binding.backButton.setOnClickListener {
            findNavControllerOrNull()?.run {
                // Navigating only while the about screen is still the current destination turns a
                // second quick tap into a no-op instead of a second navigateUp.
                if (currentDestination?.id == R.id.aboutFragment) {
                    this@AboutFragment.findNavControllerOrNull()?.navigateUp()
                }
            }
        }

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
